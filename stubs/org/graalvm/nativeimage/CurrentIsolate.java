/*
 * Stand-in for the outside package org.graalvm.nativeimage (see README.md). This JVM plays one
 * native isolate, with id 1.
 */
package org.graalvm.nativeimage;

public final class CurrentIsolate {

    private static final Isolate ISOLATE = () -> 1L;

    private CurrentIsolate() {
    }

    public static Isolate getIsolate() {
        return ISOLATE;
    }
}
