/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): this thread,
 * entered into a connection to another process.
 */
package org.graalvm.nativebridge;

public final class ProcessIsolateThread {

    private final ProcessIsolate isolate;

    ProcessIsolateThread(ProcessIsolate isolate) {
        this.isolate = isolate;
    }

    public BinaryInput sendAndReceive(BinaryOutput.ByteArrayBinaryOutput message) {
        return isolate.sendAndReceive(message);
    }

    public void leave() {
    }
}
