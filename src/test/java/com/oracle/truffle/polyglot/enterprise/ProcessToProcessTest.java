/*
 * Exercises the bridge in which both ends talk by ProcessIsolate messages: open starts a new
 * ProcessIsolate routed to EnterprisePolyglotForeignFactoryGen.dispatch, keeps it in otherProcess
 * and gives ForeignFileSystemGen.create a peer that holds the host file system by a reference
 * handle. Keeping the isolate lets a test close it, or send raw messages past the generated
 * methods, to see how failures of the other side reach the caller.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CancellationException;

import org.graalvm.nativebridge.BinaryOutput.ByteArrayBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.polyglot.io.FileSystem;
import org.junit.Test;

/**
 * The bridge between two processes: messages routed by the factory's dispatch.
 */
public class ProcessToProcessTest extends ForeignFileSystemTestBase {

    /**
     * Written by each call of open, so it holds the isolate of the last bridge opened, and null
     * before any.
     */
    private ProcessIsolate otherProcess;

    @Override
    ForeignFileSystem open(FileSystem hostFileSystem) {
        otherProcess = new ProcessIsolate(EnterprisePolyglotForeignFactoryGen::dispatch);
        return ForeignFileSystemGen.create(Peer.create(otherProcess, ReferenceHandles.create(hostFileSystem)));
    }

    @Test
    public void callAfterTheOtherProcessIsGoneIsCancelled() {
        // Closed before the call, so the call must fail as cancelled, with the isolate's death as
        // the cause.
        otherProcess.close();
        CancellationException e = assertThrows(CancellationException.class, () -> fs.getSeparator());
        assertTrue(e.getCause() instanceof IsolateDeathException);
    }

    @Test
    public void unknownServiceOrMethodIdIsRefused() {
        // A message id holds the service id in its high 16 bits and the method id in its low 16
        // (<< binds tighter than |); a known service with method 0xFFFF is an unknown method,
        // reported by the whole id.
        int id = EnterprisePolyglotForeignFactoryGen.lookupServiceId(ForeignFileSystem.class) << 16 | 0xFFFF;
        assertEquals("Unknown message id " + id, originalExceptionOfMessage(id).getMessage());
        // 0x7FFF << 16 is 2147418112, service 32767 with method 0, and 0x7FFF keeps the sign bit
        // clear; the service is unknown, so the message names both numbers.
        assertEquals("Unknown service id 32767 of message id " + (0x7FFF << 16), originalExceptionOfMessage(0x7FFF << 16).getMessage());
    }

    private Throwable originalExceptionOfMessage(int id) {
        // The message is only the 4-byte id, with no arguments, and goes straight to the isolate
        // through enter().sendAndReceive, bypassing ForeignFileSystemGen.
        ByteArrayBinaryOutput message = ByteArrayBinaryOutput.create(4);
        message.writeInt(id);
        ForeignException e = assertThrows(ForeignException.class, () -> otherProcess.enter().sendAndReceive(message));
        return assertThrows(IllegalArgumentException.class, () -> {
            // throwOriginalException always throws, rebuilding with the Throwable marshaller the
            // IllegalArgumentException raised on the other side, so that its message can be
            // checked here.
            throw e.throwOriginalException(otherProcess, PolyglotMarshallerConfig.getInstance().lookupMarshaller(Throwable.class));
        });
    }

    @Test
    public void exceptionThatCannotBeRebuiltComesBackAsRuntimeExceptionNamingIt() {
        // Every host call now throws this, and the caller must get exactly RuntimeException, not a
        // subclass, whose message is the original's toString: its class name, ": ", then
        // UncheckedIOException's own message, which is its cause's toString.
        host.failure = new UncheckedIOException(new IOException("disk gone"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> fs.getSeparator());
        assertEquals(RuntimeException.class, e.getClass());
        assertEquals("java.io.UncheckedIOException: java.io.IOException: disk gone", e.getMessage());
    }

    @Test
    public void nonAsciiPathLongerThanItsEstimateArrivesWhole() {
        // 160 chars that take 440 bytes (11 per repeat) in BinaryOutput's string encoding, more
        // bytes than chars; the whole name must come back.
        String name = "\u00e4\u20ac\ud83d\ude00".repeat(40);
        assertEquals(dir.resolve(name), received(fs.parsePath(dir.resolve(name).toString())));
    }
}
