/*
 * Wraps the default file system in a dynamic proxy that records each call's arguments under the
 * method name, then either throws the set failure, answers getEncoding from the set encoding, or
 * forwards to the real file system. Tests hand fileSystem to the bridge and afterwards read
 * arguments to see what crossed.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.polyglot.io.FileSystem;

/**
 * The host side of a test: the default file system, with the arguments of the last call of each
 * operation kept, an encoding that it may be told to know and a failure that it may be told to
 * throw.
 */
final class RecordingHost {

    private final FileSystem delegate = FileSystem.newDefaultFileSystem();
    /**
     * Keyed by method name only, so overloads share an entry and a later call replaces an earlier
     * one; the concurrent map lets calls come from several threads.
     */
    private final Map<String, Object[]> lastArguments = new ConcurrentHashMap<>();
    /**
     * volatile, so a value set by a test is seen by whichever thread runs the proxy.
     */
    volatile Charset encoding;
    volatile RuntimeException failure;

    final FileSystem fileSystem = (FileSystem) Proxy.newProxyInstance(FileSystem.class.getClassLoader(), new Class<?>[]{FileSystem.class}, (proxy, method, args) -> {
        // Recorded before the failure check, so failed calls are kept too; a call without
        // arguments gets null from Proxy and is stored as an empty array, which keeps it apart
        // from an operation never called (null from arguments).
        lastArguments.put(method.getName(), args != null ? args : new Object[0]);
        if (failure != null) {
            throw failure;
        }
        if (method.getName().equals("getEncoding") && encoding != null) {
            return encoding;
        }
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Unwrapped so that the bridge sees the file system's own exception, such as
            // IOException or NullPointerException, not the reflection wrapper.
            throw e.getCause();
        }
    });

    Object[] arguments(String operation) {
        return lastArguments.get(operation);
    }
}
