/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): an object in the
 * host VM, held by a JNI reference.
 */
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI.JObject;

public final class HSPeer extends Peer {

    private final JObject object;

    HSPeer(HSIsolate isolate, JObject object) {
        super(isolate, object.rawValue());
        this.object = object;
    }

    @Override
    public HSIsolate getIsolate() {
        return (HSIsolate) super.getIsolate();
    }

    public JObject getJObject() {
        return object;
    }
}
