/*
 * Exercises the file-system bridge whose calls leave the native side and enter the host VM through
 * JNI. open wraps the given host file system in a JNI reference and an HSPeer bound to the calling
 * thread's JNI environment, and ForeignFileSystemGen.create picks the JNI start point for that
 * peer. The tests call through fs and then read from host which arguments reached the host side,
 * so each check covers both directions of one crossing. One test also shows that create chooses
 * its start point from the kind of peer alone and refuses a peer of a native isolate.
 */
package com.oracle.truffle.polyglot.enterprise;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.AccessMode;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;

import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.HSPeer;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.polyglot.io.FileSystem;
import org.junit.Test;

/**
 * The bridge from the native isolate to the host VM over JNI, and the choice of start point by
 * peer kind.
 */
public class NativeToHSTest extends ForeignFileSystemTestBase {

    @Override
    ForeignFileSystem open(FileSystem hostFileSystem) {
        // Peer.create with a JNI environment and a JObject gives an HSPeer, the peer kind that
        // selects the JNI start point.
        return ForeignFileSystemGen.create(Peer.create(JNIMethodScope.env(), new JObject(hostFileSystem)));
    }

    @Test
    public void createPicksTheStartPointByPeerKind() {
        // A ProcessPeer holds the host file system by a reference handle inside a ProcessIsolate
        // whose messages are routed to the factory's dispatch, so this bridge crosses as messages
        // rather than as JNI calls.
        ProcessPeer processPeer = Peer.create(new ProcessIsolate(EnterprisePolyglotForeignFactoryGen::dispatch), ReferenceHandles.create(host.fileSystem));
        ForeignFileSystem overProcess = ForeignFileSystemGen.create(processPeer);
        // The created object keeps the very peer it was given, and one real call, getSeparator,
        // must come back through it; "/" assumes a host whose default separator is "/".
        assertSame(processPeer, overProcess.getPeer());
        assertEquals("/", overProcess.getSeparator());
        HSPeer hsPeer = Peer.create(JNIMethodScope.env(), new JObject(host.fileSystem));
        ForeignFileSystem overJNI = ForeignFileSystemGen.create(hsPeer);
        assertSame(hsPeer, overJNI.getPeer());
        assertEquals("/", overJNI.getSeparator());
        // A NativeIsolate peer for the current isolate, with 1 as its handle, is neither of the
        // two supported kinds, so create must refuse it; only the prefix of the message is fixed.
        Peer nativePeer = Peer.create(NativeIsolate.get(CurrentIsolate.getIsolate().rawValue()), 1);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ForeignFileSystemGen.create(nativePeer));
        assertTrue(e.getMessage().startsWith("Unsupported peer type"));
    }

    @Test
    public void nullPathReachesTheHostAsNull() {
        // The NullPointerException must come from the host: had the near side rejected null
        // itself, no delete would be recorded, host.arguments would return null and the next
        // assert would fail.
        assertThrows(NullPointerException.class, () -> fs.delete(null));
        assertArrayEquals(new Object[]{null}, host.arguments("delete"));
    }

    @Test
    public void payloadsAndRepliesLargerThanTheStackBuffersGoThroughFreedMallocdBuffers() throws IOException, URISyntaxException {
        Path f = Files.createFile(dir.resolve("f"));
        // Taken before the large calls; the count must be the same at the end, which shows that
        // every buffer allocated with malloc on the way was freed again.
        int liveAllocations = UnmanagedMemory.liveAllocations();
        // 200 options make the argument payload of checkAccess and isSameFile far larger than one
        // option would, and the host must still receive all of them.
        LinkOption[] many = new LinkOption[200];
        Arrays.fill(many, NOFOLLOW_LINKS);
        fs.checkAccess(remote(f), EnumSet.of(AccessMode.READ), many);
        // Argument 2 is the LinkOption varargs array of checkAccess(Path, Set, LinkOption...); all
        // 200 must arrive, in order.
        assertArrayEquals(many, (Object[]) host.arguments("checkAccess")[2]);
        assertTrue(fs.isSameFile(remote(f), remote(f), many));
        assertArrayEquals(many, (Object[]) host.arguments("isSameFile")[2]);
        // The "unix:*" map is a large reply; only its key sets are compared, so attribute values
        // play no part.
        assertEquals(Files.readAttributes(f, "unix:*").keySet(), fs.readAttributes(remote(f), "unix:*").keySet());
        // Each repeat is 4 chars but 11 bytes in the string encoding of BinaryOutput (2 for ä, 3
        // for €, 3 for each half of the emoji's surrogate pair), so the 40 repeats come to 160
        // chars and 440 bytes.
        URI nonAscii = new URI("file", null, dir + "/" + "\u00e4\u20ac\ud83d\ude00".repeat(40), null);
        assertEquals(Paths.get(nonAscii), received(fs.parsePath(nonAscii)));
        assertEquals(liveAllocations, UnmanagedMemory.liveAllocations());
    }
}
