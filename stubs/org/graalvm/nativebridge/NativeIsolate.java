/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): the native isolate
 * that this JVM plays, found by its id.
 */
package org.graalvm.nativebridge;

import org.graalvm.nativeimage.CurrentIsolate;

public final class NativeIsolate extends Isolate {

    private static final NativeIsolate INSTANCE = new NativeIsolate();

    private NativeIsolate() {
    }

    public static NativeIsolate get(long isolateId) {
        if (isolateId != CurrentIsolate.getIsolate().rawValue()) {
            throw new IllegalArgumentException("Unknown isolate " + isolateId);
        }
        return INSTANCE;
    }
}
