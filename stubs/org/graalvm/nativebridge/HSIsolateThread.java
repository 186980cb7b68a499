/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): this thread,
 * entered into the host VM.
 */
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI.JNIEnv;

public final class HSIsolateThread {

    private final JNIEnv env;

    HSIsolateThread(JNIEnv env) {
        this.env = env;
    }

    public JNIEnv getJNIEnv() {
        return env;
    }

    public void leave() {
    }
}
