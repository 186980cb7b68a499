/*
 * Stand-in for the outside package org.graalvm.nativeimage (see README.md): malloc hands out
 * heap buffers and free takes them back; freeing anything else fails.
 */
package org.graalvm.nativeimage;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.PointerBase;

public final class UnmanagedMemory {

    private static final Set<PointerBase> ALLOCATED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private UnmanagedMemory() {
    }

    public static CCharPointer malloc(int size) {
        CCharPointer memory = new CCharPointer(size);
        ALLOCATED.add(memory);
        return memory;
    }

    /**
     * How many buffers malloc has handed out that are not freed yet.
     */
    public static int liveAllocations() {
        return ALLOCATED.size();
    }

    public static void free(PointerBase memory) {
        // A null pointer throws here, unlike C free, which ignores null.
        if (!ALLOCATED.remove(memory)) {
            throw new IllegalArgumentException("Freeing memory that malloc did not hand out or that is freed already: " + memory);
        }
    }
}
