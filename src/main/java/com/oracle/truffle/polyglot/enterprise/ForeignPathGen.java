/*
 * Wraps a peer as a Path proxy through ForeignProxy; only its peer is readable, and every Path
 * method, toString included, throws.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.nio.file.Path;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.nativebridge.Peer;

/**
 * A {@link Path} of the other side, handed out by the file system bridge.
 */
final class ForeignPathGen {

    private ForeignPathGen() {
    }

    static Path create(Peer peer) {
        return ForeignProxy.create(Path.class, peer);
    }

    /**
     * env is unused; the result is built exactly as by create(peer).
     */
    static Path create(Peer peer, JNIEnv env) {
        return create(peer);
    }
}
