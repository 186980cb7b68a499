/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): an object in the
 * native isolate.
 */
package org.graalvm.nativebridge;

public final class NativePeer extends Peer {

    NativePeer(NativeIsolate isolate, long handle) {
        super(isolate, handle);
    }

    @Override
    public NativeIsolate getIsolate() {
        return (NativeIsolate) super.getIsolate();
    }
}
