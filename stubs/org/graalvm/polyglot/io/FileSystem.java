/*
 * Stand-in for the outside package org.graalvm.polyglot.io (see README.md): the file system
 * that the bridge hands across, with the operations that the bridge carries.
 */
package org.graalvm.polyglot.io;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Map;
import java.util.Set;

public interface FileSystem {

    Path parsePath(URI uri);

    Path parsePath(String path);

    void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException;

    void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException;

    void delete(Path path) throws IOException;

    SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException;

    DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException;

    Path toAbsolutePath(Path path);

    Path toRealPath(Path path, LinkOption... linkOptions) throws IOException;

    Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException;

    void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException;

    /**
     * Abstract in this stub, unlike the public FileSystem, where copy and move have default
     * bodies.
     */
    void copy(Path source, Path target, CopyOption... options) throws IOException;

    void move(Path source, Path target, CopyOption... options) throws IOException;

    /**
     * These three link methods, setCurrentWorkingDirectory and getTempDirectory are abstract in
     * this stub, while the public interface gives them defaults that throw
     * UnsupportedOperationException.
     */
    void createLink(Path link, Path existing) throws IOException;

    void createSymbolicLink(Path link, Path target, FileAttribute<?>... attrs) throws IOException;

    Path readSymbolicLink(Path link) throws IOException;

    void setCurrentWorkingDirectory(Path currentWorkingDirectory);

    String getSeparator();

    String getPathSeparator();

    /**
     * getMimeType and getEncoding are abstract in this stub, whereas the public defaults return
     * null.
     */
    String getMimeType(Path path);

    Charset getEncoding(Path path);

    Path getTempDirectory();

    boolean isSameFile(Path path1, Path path2, LinkOption... options) throws IOException;

    long getFileStoreTotalSpace(Path path) throws IOException;

    long getFileStoreUnallocatedSpace(Path path) throws IOException;

    long getFileStoreUsableSpace(Path path) throws IOException;

    long getFileStoreBlockSize(Path path) throws IOException;

    boolean isFileStoreReadOnly(Path path) throws IOException;

    /**
     * The host's file system through java.nio.file; relative paths resolve against the folder
     * that setCurrentWorkingDirectory sets.
     */
    static FileSystem newDefaultFileSystem() {
        return new NioFileSystem();
    }
}
