/*
 * Wraps a peer in a DirectoryStream.Filter proxy through ForeignProxy; only its peer can be read,
 * and accept throws.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import org.graalvm.nativebridge.Peer;

/**
 * A {@link DirectoryStream.Filter} of the caller, handed to the file system on the other side.
 */
final class ForeignDirectoryStreamFilterGen {

    private ForeignDirectoryStreamFilterGen() {
    }

    /**
     * ForeignProxy returns a raw Filter, so the cast to Filter<Path> is unchecked.
     */
    @SuppressWarnings("unchecked")
    static DirectoryStream.Filter<Path> create(Peer peer) {
        return ForeignProxy.create(DirectoryStream.Filter.class, peer);
    }
}
