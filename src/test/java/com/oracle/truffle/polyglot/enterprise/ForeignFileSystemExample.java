/*
 * Runs one file session over both bridge transports against a single host default FileSystem. main
 * builds a ForeignFileSystem for each transport. One goes through a ProcessIsolate whose incoming
 * messages go to EnterprisePolyglotForeignFactoryGen.dispatch, with a peer holding a
 * ReferenceHandles handle to the host. The other uses the current JNI env with the host in a
 * JObject. run then creates, inspects, copies, moves and deletes a file through the bridge and
 * prints each result.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.io.FileSystem;

/**
 * Hands a host file system to the other side and uses it there through the bridge, over each
 * transport.
 */
public final class ForeignFileSystemExample {

    public static void main(String[] args) throws IOException {
        FileSystem host = FileSystem.newDefaultFileSystem();
        // Another process that holds the host file system under a handle.
        ProcessIsolate otherProcess = new ProcessIsolate(EnterprisePolyglotForeignFactoryGen::dispatch);
        run("process to process", ForeignFileSystemGen.create(Peer.create(otherProcess, ReferenceHandles.create(host))));
        // The host VM, which holds it under a JNI reference.
        run("native isolate to host VM", ForeignFileSystemGen.create(Peer.create(JNIMethodScope.env(), new JObject(host))));
    }

    private static void run(String transport, ForeignFileSystem fs) throws IOException {
        System.out.println("== " + transport);
        // The folder is made locally and only its string goes through parsePath, so both sides
        // name the same disk path.
        String folder = Files.createTempDirectory("foreign-file-system").toString();
        fs.createDirectory(fs.parsePath(folder + "/docs"));
        Path file = fs.parsePath(folder + "/docs/notes.txt");
        // Creates the empty file; the returned channel is a proxy and is not used further.
        fs.newByteChannel(file, Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE));
        System.out.println("attributes: " + fs.readAttributes(file, "size,isRegularFile,lastModifiedTime"));
        Path copy = fs.parsePath(folder + "/docs/copy.txt");
        fs.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
        Path moved = fs.parsePath(folder + "/moved.txt");
        // ATOMIC_MOVE crosses as its index in the CopyOption list.
        fs.move(copy, moved, StandardCopyOption.ATOMIC_MOVE);
        // Expected false, since moved is the copy, a separate file from the original.
        System.out.println("copy moved; same file as the original: " + fs.isSameFile(file, moved));
        System.out.println("separator: " + fs.getSeparator() + ", path separator: " + fs.getPathSeparator());
        System.out.println("MIME type: " + fs.getMimeType(file));
        fs.delete(file);
        System.out.println("deleted");
        // The second delete fails on the host; the NoSuchFileException is rebuilt here by
        // ThrowableMarshaller with its file name.
        try {
            fs.delete(file);
        } catch (NoSuchFileException e) {
            System.out.println("deleting it again: " + e);
        }
    }
}
