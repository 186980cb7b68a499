/*
 * Wraps a peer as a SeekableByteChannel proxy through ForeignProxy; reading, writing and closing
 * it all throw, and only its peer can be taken back.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.nio.channels.SeekableByteChannel;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.nativebridge.Peer;

/**
 * A {@link SeekableByteChannel} of the other side, handed out by the file system bridge.
 */
final class ForeignSeekableByteChannelGen {

    private ForeignSeekableByteChannelGen() {
    }

    static SeekableByteChannel create(Peer peer) {
        return ForeignProxy.create(SeekableByteChannel.class, peer);
    }

    /**
     * env is unused; the result is built exactly as by create(peer).
     */
    static SeekableByteChannel create(Peer peer, JNIEnv env) {
        return create(peer);
    }
}
