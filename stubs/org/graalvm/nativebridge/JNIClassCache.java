/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): class references
 * of the host VM, made once a class.
 */
package org.graalvm.nativebridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;

public final class JNIClassCache {

    private static final Map<Class<?>, JClass> CLASSES = new ConcurrentHashMap<>();

    private JNIClassCache() {
    }

    public static JClass lookupClass(JNIEnv env, Class<?> clazz) {
        // Ignores env; the real cache finds classes through it.
        return CLASSES.computeIfAbsent(clazz, JClass::new);
    }
}
