/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): an object in
 * another process.
 */
package org.graalvm.nativebridge;

public final class ProcessPeer extends Peer {

    ProcessPeer(ProcessIsolate isolate, long handle) {
        super(isolate, handle);
    }

    @Override
    public ProcessIsolate getIsolate() {
        return (ProcessIsolate) super.getIsolate();
    }
}
