package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.polyglot.io.FileSystem;

/**
 * Definition class of the file system bridge: a {@link FileSystem} of the other side, which
 * ForeignFileSystemGen's start points implement.
 */
abstract class ForeignFileSystem implements FileSystem, ForeignObject {
}
