/*
 * Stand-in for the outside package org.graalvm.nativeimage (see README.md): stack memory is a
 * fresh heap buffer that the garbage collector takes back.
 */
package org.graalvm.nativeimage;

import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.nativeimage.c.type.CCharPointer;

public final class StackValue {

    private StackValue() {
    }

    public static CCharPointer get(int size) {
        return new CCharPointer(size);
    }

    public static <T> T get(int numberOfElements, Class<T> type) {
        // Only JValue here; real StackValue takes any C struct type.
        if (type != JValue.class) {
            throw new IllegalArgumentException("No stack values of " + type.getName());
        }
        return type.cast(new JValue(numberOfElements));
    }
}
