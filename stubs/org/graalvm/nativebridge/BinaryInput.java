/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): reads what
 * BinaryOutput wrote, from a byte array or from native memory.
 */
package org.graalvm.nativebridge;

import org.graalvm.nativeimage.c.type.CCharPointer;

public final class BinaryInput {

    final byte[] array;
    private final CCharPointer address;
    private final int length;
    private int position;

    private BinaryInput(byte[] array, CCharPointer address, int length) {
        this.array = array;
        this.address = address;
        this.length = length;
    }

    public static BinaryInput create(byte[] array) {
        return new BinaryInput(array, null, array.length);
    }

    public static BinaryInput create(CCharPointer address, int length) {
        return new BinaryInput(null, address, length);
    }

    private int read() {
        if (position >= length) {
            throw new IndexOutOfBoundsException("Reading past the end of " + length + " bytes.");
        }
        int index = position++;
        return (array != null ? array[index] : address.read(index)) & 0xFF;
    }

    public boolean readBoolean() {
        return read() != 0;
    }

    public int readInt() {
        return read() << 24 | read() << 16 | read() << 8 | read();
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public String readString() {
        if (!readBoolean()) {
            return null;
        }
        int end = readInt() + position;
        StringBuilder sb = new StringBuilder();
        while (position < end) {
            int b = read();
            if (b < 0x80) {
                sb.append((char) b);
            } else if (b < 0xE0) {
                sb.append((char) ((b & 0x1F) << 6 | read() & 0x3F));
            } else {
                sb.append((char) ((b & 0x0F) << 12 | (read() & 0x3F) << 6 | read() & 0x3F));
            }
        }
        return sb.toString();
    }
}
