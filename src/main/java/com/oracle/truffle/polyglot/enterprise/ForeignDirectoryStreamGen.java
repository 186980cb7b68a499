/*
 * Turns a peer into a DirectoryStream proxy through ForeignProxy. Both overloads yield the same
 * kind of object, and the JNI one ignores its env.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.nativebridge.Peer;

/**
 * A {@link DirectoryStream} of the other side, handed out by the file system bridge.
 */
final class ForeignDirectoryStreamGen {

    private ForeignDirectoryStreamGen() {
    }

    @SuppressWarnings("unchecked")
    static DirectoryStream<Path> create(Peer peer) {
        return ForeignProxy.create(DirectoryStream.class, peer);
    }

    /**
     * env is unused, so the JNI transport and the process transport get proxies built the same
     * way.
     */
    static DirectoryStream<Path> create(Peer peer, JNIEnv env) {
        return create(peer);
    }
}
