/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): writes and reads
 * one type as bytes.
 */
package org.graalvm.nativebridge;

public interface BinaryMarshaller<T> {

    void write(BinaryOutput output, T value);

    T read(Isolate isolate, BinaryInput input);

    /**
     * An estimate of the bytes that write takes; outputs grow when it falls short.
     */
    int inferSize(T value);
}
