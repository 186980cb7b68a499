/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): the host VM, which
 * is this JVM.
 */
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNIMethodScope;

public final class HSIsolate extends Isolate {

    static final HSIsolate INSTANCE = new HSIsolate();

    private HSIsolate() {
    }

    public HSIsolateThread enter() {
        return new HSIsolateThread(JNIMethodScope.env());
    }
}
