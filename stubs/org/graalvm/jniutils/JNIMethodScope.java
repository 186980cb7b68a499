/*
 * Stand-in for the outside package org.graalvm.jniutils (see README.md): each thread has one
 * JNI environment.
 */
package org.graalvm.jniutils;

import org.graalvm.jniutils.JNI.JNIEnv;

public final class JNIMethodScope {

    private static final ThreadLocal<JNIEnv> ENV = ThreadLocal.withInitial(JNIEnv::new);

    private JNIMethodScope() {
    }

    public static JNIEnv env() {
        return ENV.get();
    }
}
