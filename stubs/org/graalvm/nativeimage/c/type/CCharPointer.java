/*
 * Stand-in for the outside package org.graalvm.nativeimage (see README.md): a C char buffer,
 * backed by a Java array, with a made-up non-zero address.
 */
package org.graalvm.nativeimage.c.type;

import java.util.concurrent.atomic.AtomicLong;

import org.graalvm.word.PointerBase;

public final class CCharPointer implements PointerBase {

    private static final AtomicLong NEXT_ADDRESS = new AtomicLong(0x1000);

    private final byte[] bytes;
    private final long address;

    public CCharPointer(int size) {
        this.bytes = new byte[size];
        this.address = NEXT_ADDRESS.getAndAdd(Math.max(size, 1));
    }

    public byte read(int index) {
        // Indexes outside the buffer throw here; a real CCharPointer does no bounds check.
        return bytes[index];
    }

    public void write(int index, byte value) {
        bytes[index] = value;
    }

    @Override
    public long rawValue() {
        return address;
    }
}
