/*
 * Checks each FileSystem operation through the bridge against both the real disk and the arguments
 * the host received. A subclass's open supplies the transport. Before every test, setUp wraps a
 * fresh RecordingHost's file system with it. Paths returned through the bridge are proxies whose
 * equals throws, so received sends one back and reads the Path the host got.
 */
package com.oracle.truffle.polyglot.enterprise;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.COPY_ATTRIBUTES;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.io.FileSystem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FileSystem operations through the bridge, over the transport that a subclass opens.
 */
public abstract class ForeignFileSystemTestBase {

    /**
     * JUnit gives each test a new folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Replaced in setUp before each test, so recorded arguments never carry over between tests.
     */
    RecordingHost host;
    ForeignFileSystem fs;
    Path dir;

    /**
     * Bridges the given host file system over the subclass's transport; called once per test.
     */
    abstract ForeignFileSystem open(FileSystem hostFileSystem);

    @Before
    public void setUp() throws IOException {
        host = new RecordingHost();
        fs = open(host.fileSystem);
        // toRealPath resolves any link in the temporary root, so expected paths match what the
        // host's toRealPath and readSymbolicLink return.
        dir = temporaryFolder.getRoot().toPath().toRealPath();
    }

    /** The path of the other side that names the local file. */
    Path remote(Path local) {
        // Goes through parsePath, so the result is a proxy of the host path parsed from the
        // string.
        return fs.parsePath(local.toString());
    }

    /** The path that the host receives when it is handed the proxy. */
    Path received(Path proxy) {
        // Called only so the host records the unwrapped Path as its argument; the returned proxy
        // is ignored.
        fs.toAbsolutePath(proxy);
        return (Path) host.arguments("toAbsolutePath")[0];
    }

    @Test
    public void pathsComeBackAsProxiesOfTheHostPaths() throws IOException {
        Path a = Files.createFile(dir.resolve("a"));
        // The link lets toRealPath and readSymbolicLink below be checked to resolve to a.
        Files.createSymbolicLink(dir.resolve("link"), a);
        assertEquals(a, received(fs.parsePath(a.toString())));
        // The URI form must reach the host as the URI itself, which the next line checks.
        assertEquals(dir.resolve("b"), received(fs.parsePath(dir.resolve("b").toUri())));
        assertEquals(dir.resolve("b").toUri(), host.arguments("parsePath")[0]);
        // Sets the host's working directory so that "relative" resolves under dir.
        fs.setCurrentWorkingDirectory(remote(dir));
        assertEquals(dir.resolve("relative"), received(fs.toAbsolutePath(fs.parsePath("relative"))));
        assertEquals(a, received(fs.toRealPath(remote(dir.resolve("link")))));
        assertEquals(a, received(fs.readSymbolicLink(remote(dir.resolve("link")))));
        assertEquals(Paths.get(System.getProperty("java.io.tmpdir")), received(fs.getTempDirectory()));
    }

    @Test
    public void fileChangesAndChecksReachTheDisk() throws IOException {
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwx------");
        Path d = dir.resolve("d");
        // The permission attribute crosses as a FileAttribute with a PERMISSIONS value; the
        // directory's real mode shows it arrived intact.
        fs.createDirectory(remote(d), PosixFilePermissions.asFileAttribute(permissions));
        assertEquals(permissions, Files.getPosixFilePermissions(d));
        Path f = d.resolve("f");
        assertNotNull(fs.newByteChannel(remote(f), Set.of(CREATE_NEW, WRITE, NOFOLLOW_LINKS)));
        // The host receives an equal set of the three options, rebuilt through SetMarshaller.
        assertEquals(Set.of(CREATE_NEW, WRITE, NOFOLLOW_LINKS), host.arguments("newByteChannel")[1]);
        // Content is written locally because the bridged channel is a proxy.
        Files.writeString(f, "content");

        fs.copy(remote(f), remote(d.resolve("copy")), REPLACE_EXISTING, COPY_ATTRIBUTES, NOFOLLOW_LINKS);
        // Copy options arrive as an array in the caller's order, mixing StandardCopyOption and
        // LinkOption indices.
        assertArrayEquals(new CopyOption[]{REPLACE_EXISTING, COPY_ATTRIBUTES, NOFOLLOW_LINKS}, (Object[]) host.arguments("copy")[2]);
        fs.move(remote(d.resolve("copy")), remote(d.resolve("moved")), ATOMIC_MOVE);
        assertFalse(Files.exists(d.resolve("copy")));
        assertEquals("content", Files.readString(d.resolve("moved")));

        fs.createLink(remote(d.resolve("hard")), remote(f));
        fs.createSymbolicLink(remote(d.resolve("symbolic")), remote(f));
        assertTrue(Files.isSameFile(d.resolve("hard"), f));
        assertEquals(f, Files.readSymbolicLink(d.resolve("symbolic")));
        assertTrue(fs.isSameFile(remote(d.resolve("hard")), remote(f)));
        assertFalse(fs.isSameFile(remote(d.resolve("moved")), remote(f)));
        // With NOFOLLOW_LINKS the link itself is compared, so it differs from its target.
        assertFalse(fs.isSameFile(remote(d.resolve("symbolic")), remote(f), NOFOLLOW_LINKS));

        fs.checkAccess(remote(f), EnumSet.of(AccessMode.READ, AccessMode.WRITE));
        assertEquals(EnumSet.of(AccessMode.READ, AccessMode.WRITE), host.arguments("checkAccess")[1]);
        // f was created without execute permission, so the host's AccessDeniedException is
        // expected back with its own type.
        assertThrows(AccessDeniedException.class, () -> fs.checkAccess(remote(f), EnumSet.of(AccessMode.EXECUTE), NOFOLLOW_LINKS));
        fs.checkAccess(remote(d.resolve("symbolic")), EnumSet.of(AccessMode.EXECUTE), NOFOLLOW_LINKS);
        fs.delete(remote(d.resolve("moved")));
        assertFalse(Files.exists(d.resolve("moved")));
    }

    @Test
    public void attributesKeepTheirTypesAndValues() throws IOException {
        Path f = Files.writeString(dir.resolve("f"), "content");
        for (String view : new String[]{"basic:*", "posix:*", "unix:*"}) {
            Map<String, Object> onDisk = Files.readAttributes(f, view, NOFOLLOW_LINKS);
            Map<String, Object> expected = new HashMap<>(onDisk);
            // fileKey has no tag of its own and arrives as its toString text, so the expected map
            // is adjusted to match.
            expected.computeIfPresent("fileKey", (name, key) -> key.toString());
            Map<String, Object> actual = fs.readAttributes(remote(f), view, NOFOLLOW_LINKS);
            assertEquals(expected, actual);
            // Key order must match as well, which AttributeMapMarshaller keeps with its
            // LinkedHashMap.
            assertEquals(new ArrayList<>(onDisk.keySet()), new ArrayList<>(actual.keySet()));
        }

        // Microseconds check that the nanosecond part of FileTime survives the trip.
        FileTime time = FileTime.from(Instant.parse("2020-01-02T03:04:05.123456Z"));
        fs.setAttribute(remote(f), "lastModifiedTime", time);
        assertEquals(time, Files.getLastModifiedTime(f));
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rw-r-----");
        fs.setAttribute(remote(f), "posix:permissions", permissions);
        assertEquals(permissions, Files.getPosixFilePermissions(f));
        PosixFileAttributes owners = Files.readAttributes(f, PosixFileAttributes.class);
        // Owner and group cross by name and are looked up again on the host; the group must arrive
        // as a GroupPrincipal equal to the original.
        fs.setAttribute(remote(f), "posix:owner", owners.owner());
        fs.setAttribute(remote(f), "posix:group", owners.group());
        assertEquals(owners.group(), host.arguments("setAttribute")[2]);
        // (byte) 200 is above 127, so this checks that the ISO-8859-1 byte encoding keeps high
        // bytes.
        fs.setAttribute(remote(f), "user:note", new byte[]{1, 2, (byte) 200});
        assertArrayEquals(new byte[]{1, 2, (byte) 200}, (byte[]) fs.readAttributes(remote(f), "user:*").get("note"));
    }

    @Test
    public void directoryStreamGetsNullOrAProxyOfTheCallersFilter() throws IOException {
        // A null filter reaches the host as null, and the returned stream is a ForeignObject
        // proxy.
        assertTrue(fs.newDirectoryStream(remote(dir), null) instanceof ForeignObject);
        assertNull(host.arguments("newDirectoryStream")[1]);
        DirectoryStream.Filter<Path> filter = path -> true;
        fs.newDirectoryStream(remote(dir), filter);
        ForeignObject received = (ForeignObject) host.arguments("newDirectoryStream")[1];
        // A non-null filter reaches the host as a proxy whose peer handle resolves back to the
        // very filter passed in.
        assertSame(filter, ReferenceHandles.resolve(received.getPeer().getHandle(), DirectoryStream.Filter.class));
    }

    @Test
    public void fileStoreAndInfoMatchTheHost() throws IOException {
        Path f = Files.createFile(dir.resolve("notes.txt"));
        FileStore store = Files.getFileStore(f);
        assertEquals(store.getTotalSpace(), fs.getFileStoreTotalSpace(remote(f)));
        assertEquals(store.getBlockSize(), fs.getFileStoreBlockSize(remote(f)));
        assertEquals(store.isReadOnly(), fs.isFileStoreReadOnly(remote(f)));
        // 64L << 20 is 67,108,864 bytes; free space may change between the two reads, so only
        // those two values get this tolerance.
        long slack = 64L << 20;
        assertEquals(store.getUnallocatedSpace(), fs.getFileStoreUnallocatedSpace(remote(f)), slack);
        assertEquals(store.getUsableSpace(), fs.getFileStoreUsableSpace(remote(f)), slack);
        assertEquals(Files.probeContentType(f), fs.getMimeType(remote(f)));
        assertEquals(File.separator, fs.getSeparator());
        assertEquals(File.pathSeparator, fs.getPathSeparator());
        // Null crosses as null; setting the host's encoding afterwards shows the charset crossing
        // by name.
        assertNull(fs.getEncoding(remote(f)));
        host.encoding = StandardCharsets.UTF_16LE;
        assertEquals(StandardCharsets.UTF_16LE, fs.getEncoding(remote(f)));
    }

    @Test
    public void hostExceptionsComeBackAsTheirOwnTypes() throws IOException {
        Path missing = dir.resolve("missing");
        // Each FileSystemException comes back as its own class with the host's file name, through
        // the three-string constructor.
        assertEquals(missing.toString(), assertThrows(NoSuchFileException.class, () -> fs.delete(remote(missing))).getFile());
        assertEquals(dir.toString(), assertThrows(FileAlreadyExistsException.class, () -> fs.createDirectory(remote(dir))).getFile());
        Files.createFile(Files.createDirectory(dir.resolve("full")).resolve("f"));
        assertEquals(dir.resolve("full").toString(), assertThrows(DirectoryNotEmptyException.class, () -> fs.delete(remote(dir.resolve("full")))).getFile());
        // The null URI reaches the host as null, where the call fails, and the
        // NullPointerException comes back with its type.
        assertThrows(NullPointerException.class, () -> fs.parsePath((URI) null));
        assertArrayEquals(new Object[]{null}, host.arguments("parsePath"));
    }

    @Test
    public void nullOptionArrayArrivesAsNullAndEmptyAsEmpty() throws IOException {
        // A null varargs array must stay null on the host, distinct from the empty array sent when
        // no option is given.
        fs.isSameFile(remote(dir), remote(dir), (LinkOption[]) null);
        assertNull(host.arguments("isSameFile")[2]);
        fs.isSameFile(remote(dir), remote(dir));
        assertArrayEquals(new LinkOption[0], (Object[]) host.arguments("isSameFile")[2]);
    }
}
