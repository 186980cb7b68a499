/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): objects of this
 * side named by handles that the other side holds.
 */
package org.graalvm.nativebridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ReferenceHandles {

    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private ReferenceHandles() {
    }

    public static long create(Object object) {
        if (object == null) {
            return 0;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    public static <T> T resolve(long handle, Class<T> type) {
        if (handle == 0) {
            return null;
        }
        Object object = OBJECTS.get(handle);
        if (object == null) {
            throw new IllegalArgumentException("Unknown handle " + handle);
        }
        return type.cast(object);
    }
}
