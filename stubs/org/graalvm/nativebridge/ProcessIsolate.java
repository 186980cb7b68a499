/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): a connection to
 * the isolate of another process. Both processes live in this JVM: a message is copied and run by
 * the dispatch handler of the other side, whose own connection back is the reverse connection.
 */
package org.graalvm.nativebridge;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessIsolate extends Isolate {

    /**
     * What the other side runs for each message: its id, the connection back, and the input
     * after the id. It returns the reply, or null for none.
     */
    @FunctionalInterface
    public interface DispatchHandler {

        BinaryOutput dispatch(int messageId, ProcessIsolate isolate, BinaryInput input);
    }

    private final DispatchHandler otherSide;
    private final AtomicBoolean closed;
    private final ProcessIsolate reverse;

    /**
     * A connection to another process that runs handler; that process runs the same program, so
     * the connection back runs handler as well.
     */
    public ProcessIsolate(DispatchHandler handler) {
        this.otherSide = handler;
        this.closed = new AtomicBoolean();
        this.reverse = new ProcessIsolate(handler, closed, this);
    }

    private ProcessIsolate(DispatchHandler handler, AtomicBoolean closed, ProcessIsolate reverse) {
        this.otherSide = handler;
        this.closed = closed;
        this.reverse = reverse;
    }

    public ProcessIsolateThread enter() {
        return new ProcessIsolateThread(this);
    }

    /**
     * The other process is gone: every later message fails with IsolateDeathException.
     */
    public void close() {
        closed.set(true);
    }

    BinaryInput sendAndReceive(BinaryOutput.ByteArrayBinaryOutput message) {
        if (closed.get()) {
            throw new IsolateDeathException("The other process is gone.");
        }
        BinaryInput input = BinaryInput.create(message.toByteArray());
        BinaryOutput.ByteArrayBinaryOutput reply;
        try {
            reply = (BinaryOutput.ByteArrayBinaryOutput) otherSide.dispatch(input.readInt(), reverse, input);
        } catch (ForeignException e) {
            throw e.copy();
        }
        byte[] bytes = reply != null ? reply.toByteArray() : new byte[0];
        return BinaryInput.create(bytes);
    }
}
