/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): carries a
 * throwable of the other side, marshalled, across the boundary.
 */
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNICalls;

public final class ForeignException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static final JNICalls JNI_CALLS = new JNICalls();

    private final byte[] rawData;

    ForeignException(byte[] rawData) {
        super("An exception of the other side.", null, false, false);
        this.rawData = rawData;
    }

    public static ForeignException forThrowable(Throwable throwable, BinaryMarshaller<Throwable> marshaller) {
        BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(marshaller.inferSize(throwable));
        marshaller.write(out, throwable);
        return new ForeignException(out.toByteArray());
    }

    /**
     * A copy of this exception, as it arrives from another process.
     */
    ForeignException copy() {
        return new ForeignException(rawData.clone());
    }

    /**
     * Throws the original throwable, checked or not; declared to return so that callers can write
     * {@code throw e.throwOriginalException(...)}.
     */
    public RuntimeException throwOriginalException(Isolate isolate, BinaryMarshaller<Throwable> marshaller) {
        throw ForeignException.<RuntimeException> sneakyThrow(marshaller.read(isolate, BinaryInput.create(rawData)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public static JNICalls getJNICalls() {
        return JNI_CALLS;
    }
}
