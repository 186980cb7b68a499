/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): writes values as
 * big-endian bytes into a buffer that grows when it is full. A string is a byte 0 for null, or a
 * byte 1, its encoded length as an int and each char in one to three bytes.
 */
package org.graalvm.nativebridge;

import java.util.Arrays;

import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;

public abstract class BinaryOutput {

    int position;

    BinaryOutput() {
    }

    /**
     * Stores b at index, growing the buffer first when index is past its end.
     */
    abstract void put(int index, byte b);

    private void write(int b) {
        put(position++, (byte) b);
    }

    public final void writeBoolean(boolean value) {
        write(value ? 1 : 0);
    }

    public final void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            write(value >>> shift);
        }
    }

    public final void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    public final void writeString(String value) {
        writeBoolean(value != null);
        if (value == null) {
            return;
        }
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            length += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        writeInt(length);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x80) {
                write(c);
            } else if (c < 0x800) {
                write(0xC0 | c >> 6);
                write(0x80 | c & 0x3F);
            } else {
                write(0xE0 | c >> 12);
                write(0x80 | c >> 6 & 0x3F);
                write(0x80 | c & 0x3F);
            }
        }
    }

    public final int getPosition() {
        return position;
    }

    public static ByteArrayBinaryOutput create(byte[] buffer) {
        return new ByteArrayBinaryOutput(buffer);
    }

    /**
     * An output into native memory of the given capacity. When it must grow, it moves to memory
     * of its own, which close frees; the given memory is freed then only if dynamicallyAllocated.
     */
    public static CCharPointerBinaryOutput create(CCharPointer address, int capacity, boolean dynamicallyAllocated) {
        return new CCharPointerBinaryOutput(address, capacity, dynamicallyAllocated);
    }

    /**
     * An output that writes its reply over the buffer of the request that input has read.
     */
    public static ByteArrayBinaryOutput claimBuffer(BinaryInput input) {
        if (input.array == null) {
            throw new IllegalArgumentException("Only an input over a byte array can hand on its buffer.");
        }
        return new ByteArrayBinaryOutput(input.array);
    }

    public static final class ByteArrayBinaryOutput extends BinaryOutput {

        private byte[] array;

        private ByteArrayBinaryOutput(byte[] array) {
            this.array = array;
        }

        public static ByteArrayBinaryOutput create(int initialSize) {
            return new ByteArrayBinaryOutput(new byte[initialSize]);
        }

        @Override
        void put(int index, byte b) {
            if (index >= array.length) {
                array = Arrays.copyOf(array, Math.max(index + 1, array.length * 2));
            }
            array[index] = b;
        }

        /**
         * The whole buffer; the written bytes are the first getPosition() of it.
         */
        public byte[] getArray() {
            return array;
        }

        /**
         * A copy of the bytes written so far.
         */
        byte[] toByteArray() {
            return Arrays.copyOf(array, position);
        }
    }

    public static final class CCharPointerBinaryOutput extends BinaryOutput implements AutoCloseable {

        private CCharPointer address;
        private int capacity;
        private boolean dynamicallyAllocated;

        private CCharPointerBinaryOutput(CCharPointer address, int capacity, boolean dynamicallyAllocated) {
            this.address = address;
            this.capacity = capacity;
            this.dynamicallyAllocated = dynamicallyAllocated;
        }

        @Override
        void put(int index, byte b) {
            if (index >= capacity) {
                int newCapacity = Math.max(index + 1, capacity * 2);
                CCharPointer newAddress = UnmanagedMemory.malloc(newCapacity);
                for (int i = 0; i < index; i++) {
                    newAddress.write(i, address.read(i));
                }
                close();
                address = newAddress;
                capacity = newCapacity;
                dynamicallyAllocated = true;
            }
            address.write(index, b);
        }

        public CCharPointer getAddress() {
            return address;
        }

        @Override
        public void close() {
            if (dynamicallyAllocated) {
                UnmanagedMemory.free(address);
                dynamicallyAllocated = false;
            }
        }
    }
}
