/*
 * Stand-in for the outside package org.graalvm.polyglot.io (see README.md): the host's file
 * system through java.nio.file. It knows no file's encoding.
 */
package org.graalvm.polyglot.io;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

final class NioFileSystem implements FileSystem {

    private volatile Path currentWorkingDirectory;

    private Path resolve(Path path) {
        Path cwd = currentWorkingDirectory;
        return path.isAbsolute() || cwd == null ? path : cwd.resolve(path);
    }

    private FileStore store(Path path) throws IOException {
        return Files.getFileStore(resolve(path));
    }

    @Override
    public Path parsePath(URI uri) {
        return Paths.get(uri);
    }

    @Override
    public Path parsePath(String path) {
        return Paths.get(path);
    }

    /**
     * With NOFOLLOW_LINKS a symbolic link itself is only checked to exist: java.nio checks access
     * modes through links alone, and a link grants every access.
     */
    @Override
    public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
        Path resolved = resolve(path);
        if (!Arrays.asList(linkOptions).contains(LinkOption.NOFOLLOW_LINKS) || !Files.readAttributes(resolved, BasicFileAttributes.class, linkOptions).isSymbolicLink()) {
            resolved.getFileSystem().provider().checkAccess(resolved, modes.toArray(new AccessMode[0]));
        }
    }

    @Override
    public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
        Files.createDirectory(resolve(dir), attrs);
    }

    @Override
    public void delete(Path path) throws IOException {
        Files.delete(resolve(path));
    }

    @Override
    public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
        return Files.newByteChannel(resolve(path), options, attrs);
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
        return Files.newDirectoryStream(resolve(dir), filter != null ? filter : p -> true);
    }

    @Override
    public Path toAbsolutePath(Path path) {
        return resolve(path).toAbsolutePath();
    }

    @Override
    public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
        return resolve(path).toRealPath(linkOptions);
    }

    @Override
    public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
        return Files.readAttributes(resolve(path), attributes, options);
    }

    @Override
    public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
        Files.setAttribute(resolve(path), attribute, value, options);
    }

    @Override
    public void copy(Path source, Path target, CopyOption... options) throws IOException {
        Files.copy(resolve(source), resolve(target), options);
    }

    @Override
    public void move(Path source, Path target, CopyOption... options) throws IOException {
        Files.move(resolve(source), resolve(target), options);
    }

    @Override
    public void createLink(Path link, Path existing) throws IOException {
        Files.createLink(resolve(link), resolve(existing));
    }

    @Override
    public void createSymbolicLink(Path link, Path target, FileAttribute<?>... attrs) throws IOException {
        Files.createSymbolicLink(resolve(link), target, attrs);
    }

    @Override
    public Path readSymbolicLink(Path link) throws IOException {
        return Files.readSymbolicLink(resolve(link));
    }

    @Override
    public void setCurrentWorkingDirectory(Path currentWorkingDirectory) {
        // Any path, relative or null, is stored as it is here, while the default file system of
        // the polyglot API rejects a null or relative folder with an exception.
        this.currentWorkingDirectory = currentWorkingDirectory;
    }

    @Override
    public String getSeparator() {
        return File.separator;
    }

    @Override
    public String getPathSeparator() {
        return File.pathSeparator;
    }

    @Override
    public String getMimeType(Path path) {
        try {
            return Files.probeContentType(resolve(path));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Charset getEncoding(Path path) {
        return null;
    }

    @Override
    public Path getTempDirectory() {
        return Paths.get(System.getProperty("java.io.tmpdir"));
    }

    /**
     * With NOFOLLOW_LINKS compares the file keys of the links themselves, which java.nio's
     * isSameFile follows.
     */
    @Override
    public boolean isSameFile(Path path1, Path path2, LinkOption... options) throws IOException {
        if (options != null && Arrays.asList(options).contains(LinkOption.NOFOLLOW_LINKS)) {
            Object key = Files.readAttributes(resolve(path1), BasicFileAttributes.class, options).fileKey();
            return key != null && key.equals(Files.readAttributes(resolve(path2), BasicFileAttributes.class, options).fileKey());
        }
        return Files.isSameFile(resolve(path1), resolve(path2));
    }

    @Override
    public long getFileStoreTotalSpace(Path path) throws IOException {
        return store(path).getTotalSpace();
    }

    @Override
    public long getFileStoreUnallocatedSpace(Path path) throws IOException {
        return store(path).getUnallocatedSpace();
    }

    @Override
    public long getFileStoreUsableSpace(Path path) throws IOException {
        return store(path).getUsableSpace();
    }

    @Override
    public long getFileStoreBlockSize(Path path) throws IOException {
        return store(path).getBlockSize();
    }

    @Override
    public boolean isFileStoreReadOnly(Path path) throws IOException {
        return store(path).isReadOnly();
    }
}
