/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): an object of the
 * other side, named by its handle there.
 */
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

public abstract class Peer {

    private final Isolate isolate;
    private final long handle;

    Peer(Isolate isolate, long handle) {
        this.isolate = isolate;
        this.handle = handle;
    }

    public Isolate getIsolate() {
        return isolate;
    }

    public long getHandle() {
        return handle;
    }

    public static ProcessPeer create(ProcessIsolate isolate, long handle) {
        return new ProcessPeer(isolate, handle);
    }

    public static NativePeer create(NativeIsolate isolate, long handle) {
        return new NativePeer(isolate, handle);
    }

    public static HSPeer create(JNIEnv env, JObject object) {
        return new HSPeer(HSIsolate.INSTANCE, object);
    }
}
