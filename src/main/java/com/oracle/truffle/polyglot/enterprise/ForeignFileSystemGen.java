/*
 * Bridges a polyglot FileSystem across an isolate boundary using one of two transports:
 * process-to-process messages, or static JNI calls from a native image into HotSpot. The create
 * factory picks a start point from the peer's type. Each start-point method packs the receiver,
 * the Path peers and the marshalled option arrays, forwards the call, and turns the result back
 * into a Path, channel, stream or plain value. On the far side, dispatch routes a process message
 * by its low 16 bits to a ProcessToProcessEndPoint method, while NativeToHSEndPoint methods are
 * entered directly through JNI. Both kinds of end point decode arguments in exactly the order the
 * start point wrote them, call the real FileSystem, and send failures back as ForeignException.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.graalvm.word.WordFactory.nullPointer;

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
import java.util.function.BooleanSupplier;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.ByteArrayBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.HSIsolate;
import org.graalvm.nativebridge.HSIsolateThread;
import org.graalvm.nativebridge.HSPeer;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateThread;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.io.FileSystem;

/**
 * Holds no instance state. The only shared values are the static id table and the include switch,
 * which the nested start points, the end points and dispatch all read.
 */
final class ForeignFileSystemGen {

    /**
     * Method ids fill the low 16 bits of a process message id. The sending start point and
     * dispatch on the receiving side use this same table, so both processes must carry identical
     * numbering. Renumbering a single entry changes which end-point method a message reaches.
     */
    private static final int CHECK_ACCESS_ID = 0;
    private static final int COPY_ID = 1;
    private static final int CREATE_DIRECTORY_ID = 2;
    private static final int CREATE_LINK_ID = 3;
    private static final int CREATE_SYMBOLIC_LINK_ID = 4;
    private static final int DELETE_ID = 5;
    private static final int GET_ENCODING_ID = 6;
    private static final int GET_FILE_STORE_BLOCK_SIZE_ID = 7;
    private static final int GET_FILE_STORE_TOTAL_SPACE_ID = 8;
    private static final int GET_FILE_STORE_UNALLOCATED_SPACE_ID = 9;
    private static final int GET_FILE_STORE_USABLE_SPACE_ID = 10;
    private static final int GET_MIME_TYPE_ID = 11;
    private static final int GET_PATH_SEPARATOR_ID = 12;
    private static final int GET_SEPARATOR_ID = 13;
    private static final int GET_TEMP_DIRECTORY_ID = 14;
    private static final int IS_FILE_STORE_READ_ONLY_ID = 15;
    private static final int IS_SAME_FILE_ID = 16;
    private static final int MOVE_ID = 17;
    private static final int NEW_BYTE_CHANNEL_ID = 18;
    private static final int NEW_DIRECTORY_STREAM_ID = 19;
    /**
     * The two parsePath overloads get separate ids, 20 for the String form and 21 for the URI
     * form, because dispatch can route only on the id and never on argument types.
     */
    private static final int PARSE_PATH_FROM_STRING_ID = 20;
    private static final int PARSE_PATH_FROM_URI_ID = 21;
    private static final int READ_ATTRIBUTES_ID = 22;
    private static final int READ_SYMBOLIC_LINK_ID = 23;
    private static final int SET_ATTRIBUTE_ID = 24;
    private static final int SET_CURRENT_WORKING_DIRECTORY_ID = 25;
    private static final int TO_ABSOLUTE_PATH_ID = 26;
    private static final int TO_REAL_PATH_ID = 27;

    /**
     * Read in create each time an HSPeer arrives. When it yields false, no native-to-HotSpot start
     * point is built and the peer is rejected, while ProcessPeer handling is unaffected.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Chooses the start point from the runtime class of the peer: a ProcessPeer gets the message
     * transport and an HSPeer gets the JNI transport. Any other type ends in
     * IllegalArgumentException, and so does a null peer, because instanceof is false for null and
     * the null is formatted into the message.
     */
    static ForeignFileSystem create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return create((ProcessPeer) peer);
        }
        if (peer instanceof HSPeer) {
            if (INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                HSPeer hsPeer = (HSPeer) peer;
                // The HotSpot start point needs a JNIEnv to fill its method cache, so the isolate
                // is entered only around the constructor call. The finally block leaves it even if
                // construction throws, so no entered thread is left behind.
                HSIsolateThread thread = hsPeer.getIsolate().enter();
                try {
                    return create(hsPeer, thread.getJNIEnv());
                } finally {
                    thread.leave();
                }
            }
            // Reached only for an HSPeer while the include switch is off; the ProcessPeer branch
            // above has already returned.
            throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
        }
        throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
    }

    /**
     * Builds the message-based start point without entering any isolate; each method enters and
     * leaves the peer's isolate on its own call.
     */
    static ForeignFileSystem create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    /**
     * The caller must pass a JNIEnv valid on the current thread, because the first construction
     * resolves the end-point class and every method id through it.
     */
    static ForeignFileSystem create(HSPeer peer, JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Every method has the same shape. It enters the peer's isolate thread, writes the id, the
     * receiver handle and the arguments into a byte array, calls sendAndReceive, decodes the
     * reply, and leaves the thread in finally so a failure at any step still releases it.
     */
    private static final class ProcessToProcessStartPoint extends ForeignFileSystem {

        /**
         * Shifts the service id into the high 16 bits so it can be OR-ed with a method id. With a
         * service id of 3, the scope is 3 << 16 = 196608, and copy sends 196608 | 1 = 196609;
         * dispatch masks that with 0xFFFF and gets back 1.
         */
        private static final int SERVICE_SCOPE = EnterprisePolyglotForeignFactoryGen.lookupServiceId(ForeignFileSystem.class) << 16;

        /**
         * Shared by all instances and used positionally. Each one must write exactly what the
         * matching ProcessToProcessEndPoint marshaller reads, because the reader consumes values
         * in sequence with no field names to resync on.
         */
        private static final BinaryMarshaller<Set<? extends AccessMode>> accessModeSetMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        /**
         * Used only on the failure path, to rebuild the remote Throwable carried by a
         * ForeignException.
         */
        private static final BinaryMarshaller<Throwable> exceptionMarshaller;
        private static final BinaryMarshaller<CopyOption> copyOptionMarshaller;
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeMarshaller;
        private static final BinaryMarshaller<Charset> charsetMarshaller;
        private static final BinaryMarshaller<URI> uriMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> fileAttributeMapMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> openOptionSetMarshaller;
        private static final BinaryMarshaller<Object> fileAttributeValueMarshaller;

        static {
            // The lookups run once, when the class initializes. The class array names marker
            // types: the map and value marshallers are looked up with FileAttributeMap and
            // FileAttributeValue, so they can differ from a plain Map or Object marshaller. The
            // end points make the same lookups, which keeps both sides encoding alike.
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            accessModeSetMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {
            }, new Class[]{});
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class, new Class[]{});
            exceptionMarshaller = marshallerConfig.lookupMarshaller(Throwable.class, new Class[]{});
            copyOptionMarshaller = marshallerConfig.lookupMarshaller(CopyOption.class, new Class[]{});
            fileAttributeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<FileAttribute<?>>() {
            }, new Class[]{});
            charsetMarshaller = marshallerConfig.lookupMarshaller(Charset.class, new Class[]{});
            uriMarshaller = marshallerConfig.lookupMarshaller(URI.class, new Class[]{});
            fileAttributeMapMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, Object>>() {
            }, new Class[]{PolyglotMarshallerConfig.FileAttributeMap.class});
            openOptionSetMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {
            }, new Class[]{});
            fileAttributeValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, new Class[]{PolyglotMarshallerConfig.FileAttributeValue.class});
        }

        /**
         * Set once by the constructor. setPeer refuses any change, so every call goes to this
         * peer's isolate and handle.
         */
        private final ProcessPeer peer;

        ProcessToProcessStartPoint(ProcessPeer peer) {
            this.peer = peer;
        }

        @Override
        public ProcessPeer getPeer() {
            return peer;
        }

        /**
         * Throws on every call, so the peer bound at construction is the only one this start point
         * ever uses.
         */
        public void setPeer(Peer peer) {
            throw new UnsupportedOperationException("The definition class `ForeignFileSystem` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * Message layout: int id, long receiver handle, long path handle, the access-mode set,
         * then an int count followed by the link options, or -1 when the array is null.
         * ProcessToProcessEndPoint.checkAccess reads the same fields in the same order, so any
         * change here must be made there too.
         */
        @Override
        public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
            // The thread entered here must be left on every path; the outer finally does this even
            // when the message cannot be built.
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                // The capacity is the fixed fields plus the marshallers' estimates. With a modes
                // estimate of 9 and two link options estimated at 4 bytes each, it is 4 + 8 + 8 +
                // 9 + 4 + 2 * 4 = 41 bytes. The options term multiplies the first element's
                // estimate by the count.
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* modes */accessModeSetMarshaller.inferSize(modes) + /* linkOptions position */4 +
                                                /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0));
                out.writeInt(SERVICE_SCOPE | CHECK_ACCESS_ID);
                // The receiver travels as its peer handle, and the path that follows travels the
                // same way. So path must be a ForeignObject, and a null path fails with
                // NullPointerException before anything is sent.
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // modes
                accessModeSetMarshaller.write(out, modes);
                // linkOptions
                if (linkOptions != null) {
                    // A non-null array, even an empty one, is written as its length followed by
                    // its elements, so the end point rebuilds an array of that same length and
                    // keeps empty distinct from null.
                    out.writeInt(linkOptions.length);
                    for (LinkOption e : linkOptions) {
                        linkOptionMarshaller.write(out, e);
                    }
                } else {
                    // -1 marks a null array. The end point turns it back into null rather than
                    // into an empty array.
                    out.writeInt(-1);
                }
                try {
                    // The reply is ignored because checkAccess returns nothing. Only returning
                    // normally or throwing carries meaning.
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    // handleIsolateDeath is expected to throw, reporting the lost isolate on
                    // behalf of this start point. The AssertionError after it fires only if it
                    // ever returns, and it also gives the compiler a definite exit from the
                    // branch.
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    // A failure inside the remote FileSystem comes back as a ForeignException.
                    // throwOriginalException rebuilds the original exception with
                    // exceptionMarshaller against this isolate, so callers see that exception and
                    // not the transport wrapper.
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                // Leaving in finally releases the isolate thread whether encoding, sending,
                // decoding or rethrowing failed.
                thread.leave();
            }
        }

        /**
         * Same framing as checkAccess but with two path handles, path first and target second. The
         * end point reads them in that order, so swapping the writes would copy in the opposite
         * direction.
         */
        @Override
        public void copy(Path path, Path target, CopyOption... copyOptions) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                // With no copy options the capacity is 4 + 8 + 8 + 8 + 4 = 32 bytes. The 4-byte
                // count is reserved every time because a count or the -1 marker is always written.
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* target */8 + /* copyOptions position */4 +
                                                /* copyOptions */(copyOptions != null && copyOptions.length > 0 ? copyOptions.length * copyOptionMarshaller.inferSize(copyOptions[0]) : 0));
                out.writeInt(SERVICE_SCOPE | COPY_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // target
                out.writeLong(((ForeignObject) target).getPeer().getHandle());
                // copyOptions
                if (copyOptions != null) {
                    // The count tells the end point how many copyOptionMarshaller reads to perform
                    // before it calls copy.
                    out.writeInt(copyOptions.length);
                    for (CopyOption e : copyOptions) {
                        copyOptionMarshaller.write(out, e);
                    }
                } else {
                    // A null varargs array, which arises only when a caller passes null
                    // explicitly, is sent as -1 and restored as null remotely.
                    out.writeInt(-1);
                }
                try {
                    // copy has no return value, so a normal return from sendAndReceive is the
                    // whole success signal.
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends createDirectory. The attributes use fileAttributeMarshaller, and the buffer size is
         * taken from the first attribute times the count.
         */
        @Override
        public void createDirectory(Path path, FileAttribute<?>... fileAttributes) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                // Without attributes the message is 4 + 8 + 8 + 4 = 24 bytes. The remaining term
                // is zero both for a null array and for an empty one.
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* fileAttributes position */4 +
                                                /* fileAttributes */(fileAttributes != null && fileAttributes.length > 0 ? fileAttributes.length * fileAttributeMarshaller.inferSize(fileAttributes[0])
                                                                : 0));
                out.writeInt(SERVICE_SCOPE | CREATE_DIRECTORY_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // fileAttributes
                if (fileAttributes != null) {
                    // The count lets the end point read exactly this many attributes and then
                    // stop, since nothing follows them in the message.
                    out.writeInt(fileAttributes.length);
                    for (FileAttribute<?> e : fileAttributes) {
                        fileAttributeMarshaller.write(out, e);
                    }
                } else {
                    out.writeInt(-1);
                }
                try {
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends only handles: id, receiver, the new link path and the existing file. That makes a
         * fixed 4 + 8 + 8 + 8 = 28-byte message with no marshallers and no count field.
         */
        @Override
        public void createLink(Path path, Path existing) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* existing */8);
                out.writeInt(SERVICE_SCOPE | CREATE_LINK_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // existing
                out.writeLong(((ForeignObject) existing).getPeer().getHandle());
                // No reply is decoded. A normal return means the remote createLink returned
                // without throwing.
                try {
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                thread.leave();
            }
        }

        /**
         * Differs from createLink in both order and payload: the link path, then its target, then
         * the counted file attributes. Without attributes the message is 4 + 8 + 8 + 8 + 4 = 32
         * bytes.
         */
        @Override
        public void createSymbolicLink(Path path, Path target, FileAttribute<?>... fileAttributes) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* target */8 + /* fileAttributes position */4 +
                                                /* fileAttributes */(fileAttributes != null && fileAttributes.length > 0 ? fileAttributes.length * fileAttributeMarshaller.inferSize(fileAttributes[0])
                                                                : 0));
                out.writeInt(SERVICE_SCOPE | CREATE_SYMBOLIC_LINK_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // target
                out.writeLong(((ForeignObject) target).getPeer().getHandle());
                // fileAttributes
                if (fileAttributes != null) {
                    // As in createDirectory, the count precedes the attributes so the end point
                    // knows how many to decode after the two handles.
                    out.writeInt(fileAttributes.length);
                    for (FileAttribute<?> e : fileAttributes) {
                        fileAttributeMarshaller.write(out, e);
                    }
                } else {
                    out.writeInt(-1);
                }
                try {
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                thread.leave();
            }
        }

        /**
         * The smallest request that carries a path: 4 + 8 + 8 = 20 bytes with no trailing fields.
         * The end point returns null, so no reply is read.
         */
        @Override
        public void delete(Path path) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | DELETE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                try {
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends getEncoding and decodes the Charset from the reply with charsetMarshaller.
         */
        @Override
        public Charset getEncoding(Path path) {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | GET_ENCODING_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // in stays null until sendAndReceive returns, and every catch branch leaves by
                // throwing, so the read below never sees null.
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                // The Charset is decoded after sendAndReceive returns but before leave. The reply
                // is therefore read while this thread is still entered in the isolate, which the
                // marshaller receives as context.
                return charsetMarshaller.read(isolate, in);
            } finally {
                thread.leave();
            }
        }

        /**
         * The reply is one long that the end point wrote with writeLong; it is returned without
         * any change of units or range.
         */
        @Override
        public long getFileStoreBlockSize(Path path) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | GET_FILE_STORE_BLOCK_SIZE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                // This read must match the end point's single writeLong. A reply with more fields
                // would need matching reads here, in the same order.
                return in.readLong();
            } finally {
                thread.leave();
            }
        }

        /**
         * Framing is identical to getFileStoreBlockSize. Only id 8 differs, so the id alone
         * decides which remote method runs.
         */
        @Override
        public long getFileStoreTotalSpace(Path path) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | GET_FILE_STORE_TOTAL_SPACE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                return in.readLong();
            } finally {
                thread.leave();
            }
        }

        /**
         * Uses id 9 with the same 20-byte request and a single long reply.
         */
        @Override
        public long getFileStoreUnallocatedSpace(Path path) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | GET_FILE_STORE_UNALLOCATED_SPACE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                return in.readLong();
            } finally {
                thread.leave();
            }
        }

        /**
         * Uses id 10 with the same 20-byte request and a single long reply as the other file-store
         * size queries.
         */
        @Override
        public long getFileStoreUsableSpace(Path path) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | GET_FILE_STORE_USABLE_SPACE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                return in.readLong();
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends the path handle and decodes the reply with readString, matching the writeString
         * used by the end point.
         */
        @Override
        public String getMimeType(Path path) {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | GET_MIME_TYPE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                return in.readString();
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends nothing beyond the receiver, so the request is 4 + 8 = 12 bytes, and the reply is
         * a single string.
         */
        @Override
        public String getPathSeparator() {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8);
                out.writeInt(SERVICE_SCOPE | GET_PATH_SEPARATOR_ID);
                out.writeLong(peer.getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                return in.readString();
            } finally {
                thread.leave();
            }
        }

        /**
         * The request is the same 12 bytes as getPathSeparator; the two differ only in id, 13 here
         * and 12 there.
         */
        @Override
        public String getSeparator() {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8);
                out.writeInt(SERVICE_SCOPE | GET_SEPARATOR_ID);
                out.writeLong(peer.getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                return in.readString();
            } finally {
                thread.leave();
            }
        }

        /**
         * The reply is the handle of a Path held on the other side, not a path string.
         */
        @Override
        public Path getTempDirectory() {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8);
                out.writeInt(SERVICE_SCOPE | GET_TEMP_DIRECTORY_ID);
                out.writeLong(peer.getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                long handle = in.readLong();
                // A nonzero handle is wrapped in a ForeignPathGen whose peer pairs that handle
                // with this isolate, and zero becomes null. Later calls that take this Path send
                // the same handle back.
                return handle != 0 ? ForeignPathGen.create(Peer.create(isolate, handle)) : null;
            } finally {
                thread.leave();
            }
        }

        /**
         * The reply is one boolean, read with readBoolean to match the end point's writeBoolean.
         */
        @Override
        public boolean isFileStoreReadOnly(Path path) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | IS_FILE_STORE_READ_ONLY_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                return in.readBoolean();
            } finally {
                thread.leave();
            }
        }

        /**
         * Two path handles come first, then the link options. Without options the capacity is 4 +
         * 8 + 8 + 8 + 4 = 32 bytes, and the boolean reply is read after the remote comparison.
         */
        @Override
        public boolean isSameFile(Path path, Path path2, LinkOption... linkOptions) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* path2 */8 + /* linkOptions position */4 +
                                                /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0));
                out.writeInt(SERVICE_SCOPE | IS_SAME_FILE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // path2
                out.writeLong(((ForeignObject) path2).getPeer().getHandle());
                // linkOptions
                if (linkOptions != null) {
                    out.writeInt(linkOptions.length);
                    for (LinkOption e : linkOptions) {
                        linkOptionMarshaller.write(out, e);
                    }
                } else {
                    out.writeInt(-1);
                }
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                return in.readBoolean();
            } finally {
                thread.leave();
            }
        }

        /**
         * The message layout is identical to copy, 32 bytes plus options, so MOVE_ID is the only
         * thing that separates a move from a copy on the far side.
         */
        @Override
        public void move(Path path, Path target, CopyOption... copyOptions) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* target */8 + /* copyOptions position */4 +
                                                /* copyOptions */(copyOptions != null && copyOptions.length > 0 ? copyOptions.length * copyOptionMarshaller.inferSize(copyOptions[0]) : 0));
                out.writeInt(SERVICE_SCOPE | MOVE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // target
                out.writeLong(((ForeignObject) target).getPeer().getHandle());
                // copyOptions
                if (copyOptions != null) {
                    out.writeInt(copyOptions.length);
                    for (CopyOption e : copyOptions) {
                        copyOptionMarshaller.write(out, e);
                    }
                } else {
                    out.writeInt(-1);
                }
                try {
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                thread.leave();
            }
        }

        /**
         * The open-option set is sent before the attribute array. The end point reads both from
         * one stream in sequence, so the two writes must stay in this order.
         */
        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> modes, FileAttribute<?>... fileAttributes) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                // With a modes estimate of 6 and no attributes, the capacity is 4 + 8 + 8 + 6 + 4
                // = 30 bytes; each attribute adds the first attribute's estimate.
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* modes */openOptionSetMarshaller.inferSize(modes) + /* fileAttributes position */4 +
                                                /* fileAttributes */(fileAttributes != null && fileAttributes.length > 0 ? fileAttributes.length * fileAttributeMarshaller.inferSize(fileAttributes[0])
                                                                : 0));
                out.writeInt(SERVICE_SCOPE | NEW_BYTE_CHANNEL_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // modes
                openOptionSetMarshaller.write(out, modes);
                // fileAttributes
                if (fileAttributes != null) {
                    out.writeInt(fileAttributes.length);
                    for (FileAttribute<?> e : fileAttributes) {
                        fileAttributeMarshaller.write(out, e);
                    }
                } else {
                    out.writeInt(-1);
                }
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                long handle = in.readLong();
                // A nonzero handle is wrapped by ForeignSeekableByteChannelGen with a peer in this
                // isolate, and a zero handle yields null.
                return handle != 0 ? ForeignSeekableByteChannelGen.create(Peer.create(isolate, handle)) : null;
            } finally {
                thread.leave();
            }
        }

        /**
         * The filter object stays on this side. Instead of being marshalled it is registered with
         * ReferenceHandles and only its long handle is sent, giving a fixed 36-byte message. The
         * end point wraps that handle in a ForeignDirectoryStreamFilterGen, and a zero handle
         * there means no filter.
         */
        @Override
        public DirectoryStream<Path> newDirectoryStream(Path path, DirectoryStream.Filter<? super Path> filter) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* filter */8);
                out.writeInt(SERVICE_SCOPE | NEW_DIRECTORY_STREAM_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // filter
                out.writeLong(ReferenceHandles.create(filter));
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                long handle = in.readLong();
                // The stream returned is a ForeignDirectoryStreamGen over the remote stream's
                // handle, or null when the handle is zero.
                return handle != 0 ? ForeignDirectoryStreamGen.create(Peer.create(isolate, handle)) : null;
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends the string itself instead of a handle, because a String has no peer object on this
         * side.
         */
        @Override
        public Path parsePath(String path) {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                // The string is estimated at 5 bytes plus one per char. "/tmp/a" therefore gives 4
                // + 8 + 5 + 6 = 23 bytes, and a null path reserves only the 5.
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */5 + (path != null ? path.length() : 0));
                out.writeInt(SERVICE_SCOPE | PARSE_PATH_FROM_STRING_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeString(path);
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                long handle = in.readLong();
                return handle != 0 ? ForeignPathGen.create(Peer.create(isolate, handle)) : null;
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends parsePath for a URI, marshalled with uriMarshaller. It uses its own id so the end
         * point can tell it from the string overload.
         */
        @Override
        public Path parsePath(URI uri) {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                // After the 12 fixed bytes, the payload is sized only by the URI marshaller's
                // estimate.
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* uri */uriMarshaller.inferSize(uri));
                out.writeInt(SERVICE_SCOPE | PARSE_PATH_FROM_URI_ID);
                out.writeLong(peer.getHandle());
                // uri
                uriMarshaller.write(out, uri);
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                long handle = in.readLong();
                // A zero handle is returned as null; any other handle is wrapped as a
                // ForeignPathGen bound to this isolate.
                return handle != 0 ? ForeignPathGen.create(Peer.create(isolate, handle)) : null;
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends readAttributes: path handle, attribute string, counted link options. The reply is
         * a map decoded with fileAttributeMapMarshaller.
         */
        @Override
        public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... linkOptions) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                // The attribute string is estimated the same way as in parsePath, at 5 bytes plus
                // its length. So "basic:size" with no link options sizes to 4 + 8 + 8 + 5 + 10 + 4
                // = 39 bytes.
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* attributes */5 + (attributes != null ? attributes.length() : 0) + /* linkOptions position */4 +
                                                /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0));
                // The end point reads the path handle, then the attribute string, then the options
                // count, so these writes keep that order.
                out.writeInt(SERVICE_SCOPE | READ_ATTRIBUTES_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // attributes
                out.writeString(attributes);
                // linkOptions
                if (linkOptions != null) {
                    out.writeInt(linkOptions.length);
                    for (LinkOption e : linkOptions) {
                        linkOptionMarshaller.write(out, e);
                    }
                } else {
                    out.writeInt(-1);
                }
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                // The reply holds only the map, decoded while this thread is still entered.
                return fileAttributeMapMarshaller.read(isolate, in);
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends the link's handle and returns the link target as a new ForeignPathGen, or null for
         * a zero handle.
         */
        @Override
        public Path readSymbolicLink(Path link) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* link */8);
                out.writeInt(SERVICE_SCOPE | READ_SYMBOLIC_LINK_ID);
                out.writeLong(peer.getHandle());
                // link
                out.writeLong(((ForeignObject) link).getPeer().getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                long handle = in.readLong();
                return handle != 0 ? ForeignPathGen.create(Peer.create(isolate, handle)) : null;
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends setAttribute in the order path, attribute name, value, link options. The value
         * uses fileAttributeValueMarshaller, which is configured for file attribute values.
         */
        @Override
        public void setAttribute(Path path, String attribute, Object value, LinkOption... linkOptions) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                // The name is estimated at 5 plus its length, and the value by
                // fileAttributeValueMarshaller. For "basic:lastModifiedTime" (22 chars), no
                // options and a value estimate of 9, the capacity is 4 + 8 + 8 + 27 + 9 + 4 = 60
                // bytes.
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* attribute */5 + (attribute != null ? attribute.length() : 0) + /* value */fileAttributeValueMarshaller.inferSize(value) +
                                                /* linkOptions position */4 + /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0));
                out.writeInt(SERVICE_SCOPE | SET_ATTRIBUTE_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // attribute
                out.writeString(attribute);
                // value
                fileAttributeValueMarshaller.write(out, value);
                // linkOptions
                if (linkOptions != null) {
                    out.writeInt(linkOptions.length);
                    for (LinkOption e : linkOptions) {
                        linkOptionMarshaller.write(out, e);
                    }
                } else {
                    out.writeInt(-1);
                }
                try {
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                thread.leave();
            }
        }

        /**
         * Sends the directory as a path handle in a fixed 20-byte message and reads no reply.
         */
        @Override
        public void setCurrentWorkingDirectory(Path currentWorkingDirectory) {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* currentWorkingDirectory */8);
                out.writeInt(SERVICE_SCOPE | SET_CURRENT_WORKING_DIRECTORY_ID);
                out.writeLong(peer.getHandle());
                // currentWorkingDirectory
                out.writeLong(((ForeignObject) currentWorkingDirectory).getPeer().getHandle());
                try {
                    thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
            } finally {
                thread.leave();
            }
        }

        /**
         * The reply is a Path handle; as with the other Path-returning calls, zero maps to null.
         */
        @Override
        public Path toAbsolutePath(Path path) {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8);
                out.writeInt(SERVICE_SCOPE | TO_ABSOLUTE_PATH_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                long handle = in.readLong();
                return handle != 0 ? ForeignPathGen.create(Peer.create(isolate, handle)) : null;
            } finally {
                thread.leave();
            }
        }

        /**
         * The link options follow the path handle, and the resolved Path comes back as a handle to
         * be wrapped here.
         */
        @Override
        public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
            ProcessIsolate isolate = peer.getIsolate();
            ProcessIsolateThread thread = isolate.enter();
            try {
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(
                                /* message id */4 + /* this */8 + /* path */8 + /* linkOptions position */4 +
                                                /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0));
                out.writeInt(SERVICE_SCOPE | TO_REAL_PATH_ID);
                out.writeLong(peer.getHandle());
                // path
                out.writeLong(((ForeignObject) path).getPeer().getHandle());
                // linkOptions
                if (linkOptions != null) {
                    out.writeInt(linkOptions.length);
                    for (LinkOption e : linkOptions) {
                        linkOptionMarshaller.write(out, e);
                    }
                } else {
                    out.writeInt(-1);
                }
                BinaryInput in = null;
                try {
                    in = thread.sendAndReceive(out);
                } catch (IsolateDeathException e) {
                    IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, e);
                    throw new AssertionError("Should not reach here.");
                } catch (ForeignException e) {
                    throw e.throwOriginalException(isolate, exceptionMarshaller);
                }
                long handle = in.readLong();
                return handle != 0 ? ForeignPathGen.create(Peer.create(isolate, handle)) : null;
            } finally {
                thread.leave();
            }
        }
    }

    /**
     * Calls static methods of NativeToHSEndPoint in HotSpot through JNI, using the current
     * thread's JNIEnv. Java objects are passed as JNI references. Option arrays, sets and URIs are
     * packed into one byte[], built in a stack or heap buffer depending on the estimated size.
     */
    private static final class NativeToHSStartPoint extends ForeignFileSystem {

        /**
         * These mirror the lookups in NativeToHSEndPoint. Bytes written with these marshallers are
         * decoded there, so both sides must resolve compatible marshallers.
         */
        private static final BinaryMarshaller<Set<? extends AccessMode>> accessModeSetMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Throwable> exceptionMarshaller;
        private static final BinaryMarshaller<CopyOption> copyOptionMarshaller;
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeMarshaller;
        private static final BinaryMarshaller<Charset> charsetMarshaller;
        private static final BinaryMarshaller<URI> uriMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> fileAttributeMapMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> openOptionSetMarshaller;
        private static final BinaryMarshaller<Object> fileAttributeValueMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            accessModeSetMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {
            }, new Class[]{});
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class, new Class[]{});
            exceptionMarshaller = marshallerConfig.lookupMarshaller(Throwable.class, new Class[]{});
            copyOptionMarshaller = marshallerConfig.lookupMarshaller(CopyOption.class, new Class[]{});
            fileAttributeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<FileAttribute<?>>() {
            }, new Class[]{});
            charsetMarshaller = marshallerConfig.lookupMarshaller(Charset.class, new Class[]{});
            uriMarshaller = marshallerConfig.lookupMarshaller(URI.class, new Class[]{});
            fileAttributeMapMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, Object>>() {
            }, new Class[]{PolyglotMarshallerConfig.FileAttributeMap.class});
            openOptionSetMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {
            }, new Class[]{});
            fileAttributeValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, new Class[]{PolyglotMarshallerConfig.FileAttributeValue.class});
        }

        /**
         * The HotSpot object that receives every call; it always goes in JNI argument slot 0.
         */
        private final HSPeer peer;
        /**
         * Resolved class and method ids, taken from JNIData.cache and so shared by every instance.
         */
        final JNIData jniMethods;

        /**
         * The first instance resolves all method ids through env and stores them in the static
         * cache. Later instances reuse that cache and never touch env for lookups.
         */
        NativeToHSStartPoint(HSPeer peer, JNIEnv env) {
            this.peer = peer;
            JNIData cache = JNIData.cache;
            if (cache == null) {
                cache = JNIData.cache = new JNIData(env);
            }
            jniMethods = cache;
        }

        @Override
        public HSPeer getPeer() {
            return peer;
        }

        /**
         * Throws on every call, keeping the receiver reference fixed for the object's life.
         */
        public void setPeer(Peer peer) {
            throw new UnsupportedOperationException("The definition class `ForeignFileSystem` does not support mutable peer. To enable it, annotate it with `@MutablePeer`.");
        }

        /**
         * The JValue slots must follow the descriptor found in JNIData: FileSystem, long isolate
         * id, Path, byte[]. A mismatch would hand values to the wrong parameters of the end point.
         */
        @Override
        public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
            try {
                // The JNIEnv comes from the current JNIMethodScope, so this call must run inside a
                // scope opened on this thread.
                JNIEnv env = JNIMethodScope.env();
                // 512 bytes of stack are reserved here because the access-mode set adds to the
                // payload. Methods whose only marshalled value is an option array reserve 256.
                CCharPointer loc0 = StackValue.get(512);
                // The payload leaves out the receiver and the path, which travel as JNI
                // references. With a modes estimate of 9 and no options, loc1 is 9 + 4 = 13, which
                // fits the stack buffer.
                int loc1 = /* modes */accessModeSetMarshaller.inferSize(modes) + /* linkOptions position */4 +
                                /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                CCharPointer out;
                int outCapacity;
                // A payload larger than the stack buffer gets heap memory of exactly the estimated
                // size. The finally below frees it, telling the two cases apart by comparing the
                // pointer with loc0.
                if (loc1 > 512) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 512;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    // The binary output writes into whichever buffer was chosen above. It is
                    // closed when this block ends, after its bytes have been copied into the Java
                    // array.
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        accessModeSetMarshaller.write(out0, modes);
                        if (linkOptions != null) {
                            out0.writeInt(linkOptions.length);
                            for (LinkOption e : linkOptions) {
                                linkOptionMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        // The position is the number of bytes actually written, so the Java array
                        // has exactly that length, not the buffer's capacity.
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        // The bytes are copied from native memory into the HotSpot byte[] because
                        // the end point's parameter is a Java array.
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    JValue in = StackValue.get(4, JValue.class);
                    // Slot 0 carries the receiver's HotSpot reference. The Path slot below uses a
                    // null JNI reference for a null path, so unlike the process transport, a null
                    // path reaches the end point as null.
                    in.addressOf(0).setJObject(peer.getJObject());
                    // The raw value of the current isolate is passed so the end point can look up
                    // the NativeIsolate its marshallers decode against.
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    in.addressOf(3).setJObject(output);
                    // Any failure inside the end point surfaces here as the ForeignException
                    // caught below.
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.checkAccessMethod, in);
                } finally {
                    // Only heap memory is freed; the stack buffer goes away when the method
                    // returns.
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                // The HotSpot peer's isolate is passed, because the exception bytes were produced
                // there with the end point's exceptionMarshaller.
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Only the copy options are marshalled. Path and target go as references in slots 2 and 3,
         * ahead of the byte[] in slot 4.
         */
        @Override
        public void copy(Path path, Path target, CopyOption... copyOptions) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // 256 bytes cover typical calls: two options estimated at 4 bytes each make a
                // payload of 4 + 8 = 12.
                CCharPointer loc0 = StackValue.get(256);
                int loc1 = /* copyOptions position */4 + /* copyOptions */(copyOptions != null && copyOptions.length > 0 ? copyOptions.length * copyOptionMarshaller.inferSize(copyOptions[0]) : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 256) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 256;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        if (copyOptions != null) {
                            out0.writeInt(copyOptions.length);
                            for (CopyOption e : copyOptions) {
                                copyOptionMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    // Five slots (receiver, isolate id, path, target, option bytes) matching the
                    // copy descriptor with its J and [B.
                    JValue in = StackValue.get(5, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    // target
                    in.addressOf(3).setJObject(target != null ? (((HSPeer) ((ForeignObject) target).getPeer()).getJObject()) : nullPointer());
                    in.addressOf(4).setJObject(output);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.copyMethod, in);
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The payload is the counted attribute array alone; without attributes it is just the
         * 4-byte -1 marker or a zero count.
         */
        @Override
        public void createDirectory(Path path, FileAttribute<?>... fileAttributes) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(256);
                int loc1 = /* fileAttributes position */4 +
                                /* fileAttributes */(fileAttributes != null && fileAttributes.length > 0 ? fileAttributes.length * fileAttributeMarshaller.inferSize(fileAttributes[0]) : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 256) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 256;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        if (fileAttributes != null) {
                            out0.writeInt(fileAttributes.length);
                            for (FileAttribute<?> e : fileAttributes) {
                                fileAttributeMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    // Four slots, matching the createDirectory descriptor: FileSystem, J, Path,
                    // [B.
                    JValue in = StackValue.get(4, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    in.addressOf(3).setJObject(output);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.createDirectoryMethod, in);
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * With no marshalled data there is no buffer, no byte[] and no isolate id: just three
         * slots, matching the descriptor (FileSystem, Path, Path)V.
         */
        @Override
        public void createLink(Path path, Path existing) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(3, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                // existing
                in.addressOf(2).setJObject(existing != null ? (((HSPeer) ((ForeignObject) existing).getPeer()).getJObject()) : nullPointer());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.createLinkMethod, in);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Buffer handling is the same as in createDirectory, with the target added as slot 3 ahead
         * of the attribute bytes in slot 4.
         */
        @Override
        public void createSymbolicLink(Path path, Path target, FileAttribute<?>... fileAttributes) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(256);
                int loc1 = /* fileAttributes position */4 +
                                /* fileAttributes */(fileAttributes != null && fileAttributes.length > 0 ? fileAttributes.length * fileAttributeMarshaller.inferSize(fileAttributes[0]) : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 256) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 256;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        if (fileAttributes != null) {
                            out0.writeInt(fileAttributes.length);
                            for (FileAttribute<?> e : fileAttributes) {
                                fileAttributeMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    // Five slots here against four for createDirectory; the count must match the
                    // descriptor of createSymbolicLinkMethod.
                    JValue in = StackValue.get(5, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    // target
                    in.addressOf(3).setJObject(target != null ? (((HSPeer) ((ForeignObject) target).getPeer()).getJObject()) : nullPointer());
                    in.addressOf(4).setJObject(output);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.createSymbolicLinkMethod, in);
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Two slots, the receiver and the path. No isolate id is needed because nothing is decoded
         * on the other side.
         */
        @Override
        public void delete(Path path) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.deleteMethod, in);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The Charset comes back as a byte[]. Its length decides whether the 256-byte stack buffer
         * or a heap allocation holds it while charsetMarshaller decodes.
         */
        @Override
        public Charset getEncoding(Path path) {
            // Fetched before the try so the catch block can use the same isolate to rebuild
            // exceptions.
            HSIsolate isolate = peer.getIsolate();
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer input = StackValue.get(256);
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                JByteArray output = (JByteArray) ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.getEncodingMethod, in);
                int inCapacity = JNIUtil.GetArrayLength(env, output);
                // A 40-byte reply is copied into the stack buffer; a 300-byte reply gets a
                // 300-byte heap block, freed in the finally.
                CCharPointer in0 = (inCapacity <= 256) ? input : UnmanagedMemory.malloc(inCapacity);
                try {
                    JNIUtil.GetByteArrayRegion(env, output, 0, inCapacity, in0);
                    BinaryInput in1 = BinaryInput.create(in0, inCapacity);
                    // Decoding finishes before the finally runs, so the buffer is still valid
                    // while the marshaller reads it.
                    return charsetMarshaller.read(isolate, in1);
                } finally {
                    if (in0 != input) {
                        UnmanagedMemory.free(in0);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(isolate, exceptionMarshaller);
            }
        }

        /**
         * The long result comes back directly as the JNI return value, so no buffers or
         * marshallers are involved.
         */
        @Override
        public long getFileStoreBlockSize(Path path) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods.endPointClass, jniMethods.getFileStoreBlockSizeMethod, in);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The same two-slot call as getFileStoreBlockSize, differing only in the method id taken
         * from JNIData.
         */
        @Override
        public long getFileStoreTotalSpace(Path path) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods.endPointClass, jniMethods.getFileStoreTotalSpaceMethod, in);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The same two-slot shape again; the result is the end point's long return value.
         */
        @Override
        public long getFileStoreUnallocatedSpace(Path path) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods.endPointClass, jniMethods.getFileStoreUnallocatedSpaceMethod, in);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The same two-slot shape; only getFileStoreUsableSpaceMethod selects the remote call.
         */
        @Override
        public long getFileStoreUsableSpace(Path path) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods.endPointClass, jniMethods.getFileStoreUsableSpaceMethod, in);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The end point returns a Java String, and JNIUtil.createString turns that reference into
         * a String of this isolate.
         */
        @Override
        public String getMimeType(Path path) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                JString output = (JString) ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.getMimeTypeMethod, in);
                return JNIUtil.createString(env, output);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * A single slot holds the receiver, since the call takes no arguments.
         */
        @Override
        public String getPathSeparator() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(1, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                JString output = (JString) ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.getPathSeparatorMethod, in);
                return JNIUtil.createString(env, output);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The same single-slot call as getPathSeparator, reaching getSeparator on the end point.
         */
        @Override
        public String getSeparator() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(1, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                JString output = (JString) ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.getSeparatorMethod, in);
                return JNIUtil.createString(env, output);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The end point returns the Path object itself rather than a handle.
         */
        @Override
        public Path getTempDirectory() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(1, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                JObject output = ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.getTempDirectoryMethod, in);
                // A non-null reference is wrapped as a ForeignPathGen whose peer is created from
                // env, and a null reference yields null.
                return output.isNonNull() ? ForeignPathGen.create(Peer.create(env, output), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The boolean comes back directly as the JNI return value.
         */
        @Override
        public boolean isFileStoreReadOnly(Path path) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods.endPointClass, jniMethods.isFileStoreReadOnlyMethod, in);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The boolean result is returned from inside the inner try, so any heap argument buffer is
         * freed by the finally after the JNI call completes.
         */
        @Override
        public boolean isSameFile(Path path, Path path2, LinkOption... linkOptions) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(256);
                int loc1 = /* linkOptions position */4 + /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 256) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 256;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        if (linkOptions != null) {
                            out0.writeInt(linkOptions.length);
                            for (LinkOption e : linkOptions) {
                                linkOptionMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    // Five slots: receiver, isolate id, the two paths, then the option bytes.
                    JValue in = StackValue.get(5, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    // path2
                    in.addressOf(3).setJObject(path2 != null ? (((HSPeer) ((ForeignObject) path2).getPeer()).getJObject()) : nullPointer());
                    in.addressOf(4).setJObject(output);
                    return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods.endPointClass, jniMethods.isSameFileMethod, in);
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Packing and slots are the same as in copy; only moveMethod differs, so the end point
         * reads the options identically.
         */
        @Override
        public void move(Path path, Path target, CopyOption... copyOptions) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(256);
                int loc1 = /* copyOptions position */4 + /* copyOptions */(copyOptions != null && copyOptions.length > 0 ? copyOptions.length * copyOptionMarshaller.inferSize(copyOptions[0]) : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 256) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 256;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        if (copyOptions != null) {
                            out0.writeInt(copyOptions.length);
                            for (CopyOption e : copyOptions) {
                                copyOptionMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    JValue in = StackValue.get(5, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    // target
                    in.addressOf(3).setJObject(target != null ? (((HSPeer) ((ForeignObject) target).getPeer()).getJObject()) : nullPointer());
                    in.addressOf(4).setJObject(output);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.moveMethod, in);
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Reserves 512 bytes because the open-option set adds to the attribute array. A payload
         * estimated at 600 bytes gets exactly 600 bytes on the heap.
         */
        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> modes, FileAttribute<?>... fileAttributes) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(512);
                int loc1 = /* modes */openOptionSetMarshaller.inferSize(modes) + /* fileAttributes position */4 + /* fileAttributes */(fileAttributes != null && fileAttributes.length > 0
                                ? fileAttributes.length * fileAttributeMarshaller.inferSize(fileAttributes[0])
                                : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 512) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 512;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        // The mode set is written before the attribute count. The end point reads
                        // it first, so the order must be kept.
                        openOptionSetMarshaller.write(out0, modes);
                        if (fileAttributes != null) {
                            out0.writeInt(fileAttributes.length);
                            for (FileAttribute<?> e : fileAttributes) {
                                fileAttributeMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    JValue in = StackValue.get(4, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    in.addressOf(3).setJObject(output);
                    // A null reference yields null; otherwise the channel is wrapped by
                    // ForeignSeekableByteChannelGen with a peer made from env.
                    JObject output0 = ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.newByteChannelMethod, in);
                    return output0.isNonNull() ? ForeignSeekableByteChannelGen.create(Peer.create(env, output0), env) : null;
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The filter handle goes in slot 3 as a long rather than an object, because the filter
         * lives in this isolate. The isolate id in slot 1 lets the end point build a filter proxy
         * that calls back here.
         */
        @Override
        public DirectoryStream<Path> newDirectoryStream(Path path, DirectoryStream.Filter<? super Path> filter) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(4, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                // path
                in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                // filter
                in.addressOf(3).setLong(ReferenceHandles.create(filter));
                JObject output = ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.newDirectoryStreamMethod, in);
                // A null reference gives null; otherwise the stream is wrapped as a
                // ForeignDirectoryStreamGen.
                return output.isNonNull() ? ForeignDirectoryStreamGen.create(Peer.create(env, output), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The string is converted to a HotSpot String with createHSString and passed directly, so
         * no byte buffer is used and the descriptor carries no isolate id.
         */
        @Override
        public Path parsePath(String path) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(JNIUtil.createHSString(env, path));
                JObject output = ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.parsePathFromStringMethod, in);
                return output.isNonNull() ? ForeignPathGen.create(Peer.create(env, output), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Unlike the String overload, the URI is marshalled into bytes and the call carries the
         * isolate id. That selects the end-point overload taking FileSystem, J and [B.
         */
        @Override
        public Path parsePath(URI uri) {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(256);
                // The whole payload is the URI estimate; a URI estimated at 300 bytes moves the
                // buffer to the heap.
                int loc1 = /* uri */uriMarshaller.inferSize(uri);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 256) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 256;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        // uri
                        uriMarshaller.write(out0, uri);
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    JValue in = StackValue.get(3, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    in.addressOf(2).setJObject(output);
                    JObject output0 = ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.parsePathFromUriMethod, in);
                    return output0.isNonNull() ? ForeignPathGen.create(Peer.create(env, output0), env) : null;
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Only the link options are marshalled. The attribute string travels as a HotSpot String
         * in slot 3, and the map reply comes back as a byte[].
         */
        @Override
        public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... linkOptions) throws IOException {
            // Fetched before the try so both the decoding and the catch use the same HotSpot
            // isolate.
            HSIsolate isolate = peer.getIsolate();
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(256);
                int loc1 = /* linkOptions position */4 + /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 256) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 256;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        if (linkOptions != null) {
                            out0.writeInt(linkOptions.length);
                            for (LinkOption e : linkOptions) {
                                linkOptionMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    // Five slots: receiver, isolate id, path, attribute string, option bytes,
                    // matching readAttributesMethod.
                    JValue in = StackValue.get(5, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    // attributes
                    in.addressOf(3).setJObject(JNIUtil.createHSString(env, attributes));
                    in.addressOf(4).setJObject(output);
                    JByteArray output0 = (JByteArray) ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.readAttributesMethod, in);
                    int inCapacity = JNIUtil.GetArrayLength(env, output0);
                    // the result reuses the argument buffer unless it does not fit
                    if (inCapacity > outCapacity) {
                        // A heap argument buffer is freed before it is replaced; a stack buffer is
                        // simply abandoned. The new block never equals loc0, so the finally below
                        // frees it.
                        if (out != loc0) {
                            UnmanagedMemory.free(out);
                        }
                        out = UnmanagedMemory.malloc(inCapacity);
                    }
                    // Exactly inCapacity bytes are copied. A 180-byte reply after a 256-byte stack
                    // argument buffer reuses that buffer; a 1000-byte reply uses a new 1000-byte
                    // block.
                    JNIUtil.GetByteArrayRegion(env, output0, 0, inCapacity, out);
                    BinaryInput in0 = BinaryInput.create(out, inCapacity);
                    return fileAttributeMapMarshaller.read(isolate, in0);
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(isolate, exceptionMarshaller);
            }
        }

        /**
         * Two slots, receiver and link; the returned target is wrapped the same way as the other
         * Path results.
         */
        @Override
        public Path readSymbolicLink(Path link) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // link
                in.addressOf(1).setJObject(link != null ? (((HSPeer) ((ForeignObject) link).getPeer()).getJObject()) : nullPointer());
                JObject output = ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.readSymbolicLinkMethod, in);
                return output.isNonNull() ? ForeignPathGen.create(Peer.create(env, output), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * The attribute name goes as a HotSpot String in slot 3, while the value and the options
         * are packed into the byte[] in slot 4, value first. 512 bytes of stack cover the value
         * estimate plus options.
         */
        @Override
        public void setAttribute(Path path, String attribute, Object value, LinkOption... linkOptions) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(512);
                int loc1 = /* value */fileAttributeValueMarshaller.inferSize(value) + /* linkOptions position */4 +
                                /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 512) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 512;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        // The value is written before the options count, matching the end point's
                        // read of the value first.
                        fileAttributeValueMarshaller.write(out0, value);
                        if (linkOptions != null) {
                            out0.writeInt(linkOptions.length);
                            for (LinkOption e : linkOptions) {
                                linkOptionMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    JValue in = StackValue.get(5, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    // attribute
                    in.addressOf(3).setJObject(JNIUtil.createHSString(env, attribute));
                    in.addressOf(4).setJObject(output);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.setAttributeMethod, in);
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Passes the directory as a reference in slot 1. A null directory becomes a null JNI
         * reference.
         */
        @Override
        public void setCurrentWorkingDirectory(Path currentWorkingDirectory) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // currentWorkingDirectory
                in.addressOf(1).setJObject(currentWorkingDirectory != null ? (((HSPeer) ((ForeignObject) currentWorkingDirectory).getPeer()).getJObject()) : nullPointer());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods.endPointClass, jniMethods.setCurrentWorkingDirectoryMethod, in);
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Two slots; a null reference from the end point becomes a null Path here.
         */
        @Override
        public Path toAbsolutePath(Path path) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue in = StackValue.get(2, JValue.class);
                in.addressOf(0).setJObject(peer.getJObject());
                // path
                in.addressOf(1).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                JObject output = ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.toAbsolutePathMethod, in);
                return output.isNonNull() ? ForeignPathGen.create(Peer.create(env, output), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Link options are packed like those of isSameFile, but with four slots because only one
         * path is passed.
         */
        @Override
        public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer loc0 = StackValue.get(256);
                int loc1 = /* linkOptions position */4 + /* linkOptions */(linkOptions != null && linkOptions.length > 0 ? linkOptions.length * linkOptionMarshaller.inferSize(linkOptions[0]) : 0);
                CCharPointer out;
                int outCapacity;
                if (loc1 > 256) {
                    out = UnmanagedMemory.malloc(loc1);
                    outCapacity = loc1;
                } else {
                    out = loc0;
                    outCapacity = 256;
                }
                try {
                    JByteArray output;
                    int outPtr;
                    try (BinaryOutput.CCharPointerBinaryOutput out0 = BinaryOutput.create(out, outCapacity, false)) {
                        if (linkOptions != null) {
                            out0.writeInt(linkOptions.length);
                            for (LinkOption e : linkOptions) {
                                linkOptionMarshaller.write(out0, e);
                            }
                        } else {
                            out0.writeInt(-1);
                        }
                        outPtr = out0.getPosition();
                        output = JNIUtil.NewByteArray(env, outPtr);
                        JNIUtil.SetByteArrayRegion(env, output, 0, outPtr, out0.getAddress());
                    }
                    JValue in = StackValue.get(4, JValue.class);
                    in.addressOf(0).setJObject(peer.getJObject());
                    in.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                    // path
                    in.addressOf(2).setJObject(path != null ? (((HSPeer) ((ForeignObject) path).getPeer()).getJObject()) : nullPointer());
                    in.addressOf(3).setJObject(output);
                    JObject output0 = ForeignException.getJNICalls().callStaticJObject(env, jniMethods.endPointClass, jniMethods.toRealPathMethod, in);
                    return output0.isNonNull() ? ForeignPathGen.create(Peer.create(env, output0), env) : null;
                } finally {
                    if (out != loc0) {
                        UnmanagedMemory.free(out);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(peer.getIsolate(), exceptionMarshaller);
            }
        }

        /**
         * Resolves NativeToHSEndPoint and its entry methods once. Each descriptor must match the
         * end point's Java signature exactly for findMethod to locate it, so a changed parameter
         * list there needs a changed string here.
         */
        static final class JNIData {

            /**
             * Written by the first NativeToHSStartPoint constructor and read by every later one.
             */
            static JNIData cache;
            final JClass endPointClass;
            final JNIMethod checkAccessMethod;
            final JNIMethod copyMethod;
            final JNIMethod createDirectoryMethod;
            final JNIMethod createLinkMethod;
            final JNIMethod createSymbolicLinkMethod;
            final JNIMethod deleteMethod;
            final JNIMethod getEncodingMethod;
            final JNIMethod getFileStoreBlockSizeMethod;
            final JNIMethod getFileStoreTotalSpaceMethod;
            final JNIMethod getFileStoreUnallocatedSpaceMethod;
            final JNIMethod getFileStoreUsableSpaceMethod;
            final JNIMethod getMimeTypeMethod;
            final JNIMethod getPathSeparatorMethod;
            final JNIMethod getSeparatorMethod;
            final JNIMethod getTempDirectoryMethod;
            final JNIMethod isFileStoreReadOnlyMethod;
            final JNIMethod isSameFileMethod;
            final JNIMethod moveMethod;
            final JNIMethod newByteChannelMethod;
            final JNIMethod newDirectoryStreamMethod;
            final JNIMethod parsePathFromStringMethod;
            final JNIMethod parsePathFromUriMethod;
            final JNIMethod readAttributesMethod;
            final JNIMethod readSymbolicLinkMethod;
            final JNIMethod setAttributeMethod;
            final JNIMethod setCurrentWorkingDirectoryMethod;
            final JNIMethod toAbsolutePathMethod;
            final JNIMethod toRealPathMethod;

            JNIData(JNIEnv env) {
                // The class is resolved through JNIClassCache, and every method lookup below
                // searches that class.
                this.endPointClass = JNIClassCache.lookupClass(env, NativeToHSEndPoint.class);
                // Descriptors with J and [B belong to methods that receive marshalled bytes plus
                // the isolate id; the rest pass only references.
                this.checkAccessMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "checkAccess",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;[B)V");
                this.copyMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "copy",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;Ljava/nio/file/Path;[B)V");
                this.createDirectoryMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "createDirectory",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;[B)V");
                this.createLinkMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "createLink",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;Ljava/nio/file/Path;)V");
                this.createSymbolicLinkMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "createSymbolicLink",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;Ljava/nio/file/Path;[B)V");
                this.deleteMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "delete",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)V");
                this.getEncodingMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getEncoding",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)[B");
                this.getFileStoreBlockSizeMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getFileStoreBlockSize",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)J");
                this.getFileStoreTotalSpaceMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getFileStoreTotalSpace",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)J");
                this.getFileStoreUnallocatedSpaceMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getFileStoreUnallocatedSpace",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)J");
                this.getFileStoreUsableSpaceMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getFileStoreUsableSpace",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)J");
                this.getMimeTypeMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getMimeType",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)Ljava/lang/String;");
                this.getPathSeparatorMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getPathSeparator",
                                "(Lorg/graalvm/polyglot/io/FileSystem;)Ljava/lang/String;");
                this.getSeparatorMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getSeparator",
                                "(Lorg/graalvm/polyglot/io/FileSystem;)Ljava/lang/String;");
                this.getTempDirectoryMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "getTempDirectory",
                                "(Lorg/graalvm/polyglot/io/FileSystem;)Ljava/nio/file/Path;");
                this.isFileStoreReadOnlyMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "isFileStoreReadOnly",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)Z");
                this.isSameFileMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "isSameFile",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;Ljava/nio/file/Path;[B)Z");
                this.moveMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "move",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;Ljava/nio/file/Path;[B)V");
                this.newByteChannelMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "newByteChannel",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;[B)Ljava/nio/channels/SeekableByteChannel;");
                this.newDirectoryStreamMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "newDirectoryStream",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;J)Ljava/nio/file/DirectoryStream;");
                // The two parsePath overloads share a name and are told apart by descriptor: a
                // FileSystem and a String here, against a FileSystem, J and [B below.
                this.parsePathFromStringMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "parsePath",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/lang/String;)Ljava/nio/file/Path;");
                this.parsePathFromUriMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "parsePath",
                                "(Lorg/graalvm/polyglot/io/FileSystem;J[B)Ljava/nio/file/Path;");
                this.readAttributesMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "readAttributes",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;Ljava/lang/String;[B)[B");
                this.readSymbolicLinkMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "readSymbolicLink",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                this.setAttributeMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "setAttribute",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;Ljava/lang/String;[B)V");
                this.setCurrentWorkingDirectoryMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "setCurrentWorkingDirectory",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)V");
                this.toAbsolutePathMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "toAbsolutePath",
                                "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                this.toRealPathMethod = JNIMethod.findMethod(env, endPointClass, /* isStatic */true, "toRealPath",
                                "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;[B)Ljava/nio/file/Path;");
            }
        }
    }

    /**
     * Runs in HotSpot when the native start point calls in through JNI. Each method decodes its
     * byte[] in the order it was written, calls the FileSystem it was given, and wraps any
     * Throwable as a ForeignException so it can cross back.
     */
    private static class NativeToHSEndPoint {

        /**
         * These mirror the start point's lookups, so every value read here uses the same encoding
         * that wrote it.
         */
        private static final BinaryMarshaller<Set<? extends AccessMode>> accessModeSetMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Throwable> exceptionMarshaller;
        private static final BinaryMarshaller<CopyOption> copyOptionMarshaller;
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeMarshaller;
        private static final BinaryMarshaller<Charset> charsetMarshaller;
        private static final BinaryMarshaller<URI> uriMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> fileAttributeMapMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> openOptionSetMarshaller;
        private static final BinaryMarshaller<Object> fileAttributeValueMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            accessModeSetMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {
            }, new Class[]{});
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class, new Class[]{});
            exceptionMarshaller = marshallerConfig.lookupMarshaller(Throwable.class, new Class[]{});
            copyOptionMarshaller = marshallerConfig.lookupMarshaller(CopyOption.class, new Class[]{});
            fileAttributeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<FileAttribute<?>>() {
            }, new Class[]{});
            charsetMarshaller = marshallerConfig.lookupMarshaller(Charset.class, new Class[]{});
            uriMarshaller = marshallerConfig.lookupMarshaller(URI.class, new Class[]{});
            fileAttributeMapMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, Object>>() {
            }, new Class[]{PolyglotMarshallerConfig.FileAttributeMap.class});
            openOptionSetMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {
            }, new Class[]{});
            fileAttributeValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, new Class[]{PolyglotMarshallerConfig.FileAttributeValue.class});
        }

        /**
         * Reads the modes first and then the counted link options, mirroring the start point's
         * write order.
         */
        @JNIEntryPoint
        static void checkAccess(FileSystem self, long isolateId, Path path, byte[] input) {
            try {
                // Maps the raw isolate value from slot 1 back to the NativeIsolate that the
                // marshallers decode against.
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                Set<? extends AccessMode> modes = accessModeSetMarshaller.read(isolate, in);
                LinkOption[] linkOptions;
                int loc0 = in.readInt();
                // -1 restores a null array; any other count, including 0, creates an array of that
                // length and fills it in order.
                if (loc0 != -1) {
                    linkOptions = new LinkOption[loc0];
                    for (int i = 0; i < linkOptions.length; i++) {
                        linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                    }
                } else {
                    linkOptions = null;
                }
                self.checkAccess(path, modes, linkOptions);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Reads only the copy options from the bytes; path and target arrive as references.
         */
        @JNIEntryPoint
        static void copy(FileSystem self, long isolateId, Path path, Path target, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                CopyOption[] copyOptions;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    copyOptions = new CopyOption[loc0];
                    for (int i = 0; i < copyOptions.length; i++) {
                        copyOptions[i] = copyOptionMarshaller.read(isolate, in);
                    }
                } else {
                    copyOptions = null;
                }
                self.copy(path, target, copyOptions);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Decodes the attribute array from the bytes; the path arrives as a reference.
         */
        @JNIEntryPoint
        static void createDirectory(FileSystem self, long isolateId, Path path, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                FileAttribute<?>[] fileAttributes;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    fileAttributes = new FileAttribute<?>[loc0];
                    for (int i = 0; i < fileAttributes.length; i++) {
                        fileAttributes[i] = fileAttributeMarshaller.read(isolate, in);
                    }
                } else {
                    fileAttributes = null;
                }
                self.createDirectory(path, fileAttributes);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Both paths arrive as objects, so nothing is decoded and only the exception wrapping
         * remains.
         */
        @JNIEntryPoint
        static void createLink(FileSystem self, Path path, Path existing) {
            try {
                self.createLink(path, existing);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * The same decoding as createDirectory, with target arriving as a second reference.
         */
        @JNIEntryPoint
        static void createSymbolicLink(FileSystem self, long isolateId, Path path, Path target, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                FileAttribute<?>[] fileAttributes;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    fileAttributes = new FileAttribute<?>[loc0];
                    for (int i = 0; i < fileAttributes.length; i++) {
                        fileAttributes[i] = fileAttributeMarshaller.read(isolate, in);
                    }
                } else {
                    fileAttributes = null;
                }
                self.createSymbolicLink(path, target, fileAttributes);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Takes no bytes; the path reference is passed straight to the file system.
         */
        @JNIEntryPoint
        static void delete(FileSystem self, Path path) {
            try {
                self.delete(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Encodes the Charset into a new byte array sized by the marshaller's estimate and returns
         * it as the JNI result. The start point decodes it with charsetMarshaller.
         */
        @JNIEntryPoint
        static byte[] getEncoding(FileSystem self, Path path) {
            try {
                Charset value = self.getEncoding(path);
                ByteArrayBinaryOutput out = ByteArrayBinaryOutput.create(charsetMarshaller.inferSize(value));
                charsetMarshaller.write(out, value);
                return out.getArray();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Returned as the JNI long result; no encoding is needed.
         */
        @JNIEntryPoint
        static long getFileStoreBlockSize(FileSystem self, Path path) {
            try {
                return self.getFileStoreBlockSize(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static long getFileStoreTotalSpace(FileSystem self, Path path) {
            try {
                return self.getFileStoreTotalSpace(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static long getFileStoreUnallocatedSpace(FileSystem self, Path path) {
            try {
                return self.getFileStoreUnallocatedSpace(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static long getFileStoreUsableSpace(FileSystem self, Path path) {
            try {
                return self.getFileStoreUsableSpace(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * The String is returned as a JNI object, and the start point converts it with
         * createString.
         */
        @JNIEntryPoint
        static String getMimeType(FileSystem self, Path path) {
            try {
                return self.getMimeType(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static String getPathSeparator(FileSystem self) {
            try {
                return self.getPathSeparator();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static String getSeparator(FileSystem self) {
            try {
                return self.getSeparator();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Returns the Path object itself; the start point wraps the reference in a ForeignPathGen.
         */
        @JNIEntryPoint
        static Path getTempDirectory(FileSystem self) {
            try {
                return self.getTempDirectory();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isFileStoreReadOnly(FileSystem self, Path path) {
            try {
                return self.isFileStoreReadOnly(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Decodes the options, then passes both path references through.
         */
        @JNIEntryPoint
        static boolean isSameFile(FileSystem self, long isolateId, Path path, Path path2, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                LinkOption[] linkOptions;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    linkOptions = new LinkOption[loc0];
                    for (int i = 0; i < linkOptions.length; i++) {
                        linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                    }
                } else {
                    linkOptions = null;
                }
                return self.isSameFile(path, path2, linkOptions);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static void move(FileSystem self, long isolateId, Path path, Path target, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                CopyOption[] copyOptions;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    copyOptions = new CopyOption[loc0];
                    for (int i = 0; i < copyOptions.length; i++) {
                        copyOptions[i] = copyOptionMarshaller.read(isolate, in);
                    }
                } else {
                    copyOptions = null;
                }
                self.move(path, target, copyOptions);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Decodes the open-option set before the attribute count, the same order newByteChannel on
         * the start point wrote them.
         */
        @JNIEntryPoint
        static SeekableByteChannel newByteChannel(FileSystem self, long isolateId, Path path, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                Set<? extends OpenOption> modes = openOptionSetMarshaller.read(isolate, in);
                FileAttribute<?>[] fileAttributes;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    fileAttributes = new FileAttribute<?>[loc0];
                    for (int i = 0; i < fileAttributes.length; i++) {
                        fileAttributes[i] = fileAttributeMarshaller.read(isolate, in);
                    }
                } else {
                    fileAttributes = null;
                }
                return self.newByteChannel(path, modes, fileAttributes);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * The handle names a filter that lives in the calling isolate. It is wrapped in a
         * ForeignDirectoryStreamFilterGen bound to that isolate, and 0 becomes a null filter.
         */
        @JNIEntryPoint
        static DirectoryStream<Path> newDirectoryStream(FileSystem self, long isolateId, Path path, long handle) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                DirectoryStream.Filter<? super Path> filter = handle != 0 ? ForeignDirectoryStreamFilterGen.create(Peer.create(isolate, handle)) : null;
                return self.newDirectoryStream(path, filter);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static Path parsePath(FileSystem self, String path) {
            try {
                return self.parsePath(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * The URI overload; the start point reaches it by its J and [B descriptor, not by name.
         */
        @JNIEntryPoint
        static Path parsePath(FileSystem self, long isolateId, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                URI uri = uriMarshaller.read(isolate, in);
                return self.parsePath(uri);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * The attribute string arrives as a String reference, so only the link options come from
         * the bytes.
         */
        @JNIEntryPoint
        static byte[] readAttributes(FileSystem self, long isolateId, Path path, String attributes, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                LinkOption[] linkOptions;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    linkOptions = new LinkOption[loc0];
                    for (int i = 0; i < linkOptions.length; i++) {
                        linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                    }
                } else {
                    linkOptions = null;
                }
                Map<String, Object> value = self.readAttributes(path, attributes, linkOptions);
                int outCapacity = fileAttributeMapMarshaller.inferSize(value);
                // The reply is written into the incoming input array when the estimate fits, or
                // else into a new array of the estimated size. A 12-byte input with a 200-byte
                // estimate allocates 200 bytes.
                ByteArrayBinaryOutput out = outCapacity > input.length ? ByteArrayBinaryOutput.create(outCapacity) : BinaryOutput.create(input);
                fileAttributeMapMarshaller.write(out, value);
                return out.getArray();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static Path readSymbolicLink(FileSystem self, Path link) {
            try {
                return self.readSymbolicLink(link);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Reads the value before the link options, matching the write order on the start point.
         */
        @JNIEntryPoint
        static void setAttribute(FileSystem self, long isolateId, Path path, String attribute, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                Object value = fileAttributeValueMarshaller.read(isolate, in);
                LinkOption[] linkOptions;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    linkOptions = new LinkOption[loc0];
                    for (int i = 0; i < linkOptions.length; i++) {
                        linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                    }
                } else {
                    linkOptions = null;
                }
                self.setAttribute(path, attribute, value, linkOptions);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static void setCurrentWorkingDirectory(FileSystem self, Path currentWorkingDirectory) {
            try {
                self.setCurrentWorkingDirectory(currentWorkingDirectory);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        @JNIEntryPoint
        static Path toAbsolutePath(FileSystem self, Path path) {
            try {
                return self.toAbsolutePath(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }

        /**
         * Decodes the options and returns the resolved Path as a JNI object for the start point to
         * wrap.
         */
        @JNIEntryPoint
        static Path toRealPath(FileSystem self, long isolateId, Path path, byte[] input) {
            try {
                NativeIsolate isolate = NativeIsolate.get(isolateId);
                BinaryInput in = BinaryInput.create(input);
                LinkOption[] linkOptions;
                int loc0 = in.readInt();
                if (loc0 != -1) {
                    linkOptions = new LinkOption[loc0];
                    for (int i = 0; i < linkOptions.length; i++) {
                        linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                    }
                } else {
                    linkOptions = null;
                }
                return self.toRealPath(path, linkOptions);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, exceptionMarshaller);
            }
        }
    }

    /**
     * Runs in the process that owns the real FileSystem. dispatch calls one method per message,
     * and that method resolves handles, decodes the rest in write order and calls the FileSystem.
     * It returns null for void calls, or a reply written over the request's buffer.
     */
    private static final class ProcessToProcessEndPoint {

        private static final BinaryMarshaller<Set<? extends AccessMode>> accessModeSetMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<CopyOption> copyOptionMarshaller;
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeMarshaller;
        private static final BinaryMarshaller<Charset> charsetMarshaller;
        private static final BinaryMarshaller<URI> uriMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> fileAttributeMapMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> openOptionSetMarshaller;
        private static final BinaryMarshaller<Object> fileAttributeValueMarshaller;

        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            accessModeSetMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {
            }, new Class[]{});
            linkOptionMarshaller = marshallerConfig.lookupMarshaller(LinkOption.class, new Class[]{});
            copyOptionMarshaller = marshallerConfig.lookupMarshaller(CopyOption.class, new Class[]{});
            fileAttributeMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<FileAttribute<?>>() {
            }, new Class[]{});
            charsetMarshaller = marshallerConfig.lookupMarshaller(Charset.class, new Class[]{});
            uriMarshaller = marshallerConfig.lookupMarshaller(URI.class, new Class[]{});
            fileAttributeMapMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Map<String, Object>>() {
            }, new Class[]{PolyglotMarshallerConfig.FileAttributeMap.class});
            openOptionSetMarshaller = marshallerConfig.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {
            }, new Class[]{});
            fileAttributeValueMarshaller = marshallerConfig.lookupMarshaller(Object.class, new Class[]{PolyglotMarshallerConfig.FileAttributeValue.class});
        }

        /**
         * The caller of dispatch has already read the int id, so each method starts at the
         * receiver handle. Exceptions propagate to that caller through throws Throwable.
         */
        static BinaryOutput checkAccess(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            // The receiver and the path are resolved from handles registered on this side when
            // those objects were handed out, for example by the Path-returning methods below.
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Set<? extends AccessMode> modes = accessModeSetMarshaller.read(isolate, in);
            LinkOption[] linkOptions;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                linkOptions = new LinkOption[loc0];
                for (int i = 0; i < linkOptions.length; i++) {
                    linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                }
            } else {
                linkOptions = null;
            }
            object.checkAccess(path, modes, linkOptions);
            // Returning null signals that no reply payload exists.
            return null;
        }

        /**
         * Reads path before target, the order the start point wrote them.
         */
        static BinaryOutput copy(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Path target = ReferenceHandles.resolve(in.readLong(), Path.class);
            CopyOption[] copyOptions;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                copyOptions = new CopyOption[loc0];
                for (int i = 0; i < copyOptions.length; i++) {
                    copyOptions[i] = copyOptionMarshaller.read(isolate, in);
                }
            } else {
                copyOptions = null;
            }
            object.copy(path, target, copyOptions);
            return null;
        }

        /**
         * Decodes the attribute count and entries after the single path handle.
         */
        static BinaryOutput createDirectory(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            FileAttribute<?>[] fileAttributes;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                fileAttributes = new FileAttribute<?>[loc0];
                for (int i = 0; i < fileAttributes.length; i++) {
                    fileAttributes[i] = fileAttributeMarshaller.read(isolate, in);
                }
            } else {
                fileAttributes = null;
            }
            object.createDirectory(path, fileAttributes);
            return null;
        }

        /**
         * Three handles and nothing else, matching the 28-byte request.
         */
        static BinaryOutput createLink(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Path existing = ReferenceHandles.resolve(in.readLong(), Path.class);
            object.createLink(path, existing);
            return null;
        }

        /**
         * Two path handles, then the counted attributes.
         */
        static BinaryOutput createSymbolicLink(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Path target = ReferenceHandles.resolve(in.readLong(), Path.class);
            FileAttribute<?>[] fileAttributes;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                fileAttributes = new FileAttribute<?>[loc0];
                for (int i = 0; i < fileAttributes.length; i++) {
                    fileAttributes[i] = fileAttributeMarshaller.read(isolate, in);
                }
            } else {
                fileAttributes = null;
            }
            object.createSymbolicLink(path, target, fileAttributes);
            return null;
        }

        /**
         * Resolves two handles and returns null, so no reply is built.
         */
        static BinaryOutput delete(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            object.delete(path);
            return null;
        }

        /**
         * All reads from in happen before claimBuffer, which takes the request's buffer for the
         * reply.
         */
        static BinaryOutput getEncoding(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Charset value = object.getEncoding(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            charsetMarshaller.write(out, value);
            return out;
        }

        /**
         * Writes a single long; the start point reads it with readLong.
         */
        static BinaryOutput getFileStoreBlockSize(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            long value = object.getFileStoreBlockSize(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(value);
            return out;
        }

        static BinaryOutput getFileStoreTotalSpace(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            long value = object.getFileStoreTotalSpace(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(value);
            return out;
        }

        static BinaryOutput getFileStoreUnallocatedSpace(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            long value = object.getFileStoreUnallocatedSpace(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(value);
            return out;
        }

        static BinaryOutput getFileStoreUsableSpace(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            long value = object.getFileStoreUsableSpace(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(value);
            return out;
        }

        /**
         * The string reply is written with writeString to match the start point's readString.
         */
        static BinaryOutput getMimeType(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            String value = object.getMimeType(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeString(value);
            return out;
        }

        /**
         * Reads only the receiver handle, since the request carries no arguments.
         */
        static BinaryOutput getPathSeparator(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            String value = object.getPathSeparator();
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeString(value);
            return out;
        }

        static BinaryOutput getSeparator(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            String value = object.getSeparator();
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeString(value);
            return out;
        }

        /**
         * The Path is registered with ReferenceHandles and only its handle is written. The start
         * point wraps nonzero handles in a proxy and reads zero as null.
         */
        static BinaryOutput getTempDirectory(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path value = object.getTempDirectory();
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(value));
            return out;
        }

        /**
         * Writes one boolean for the start point's readBoolean.
         */
        static BinaryOutput isFileStoreReadOnly(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            boolean value = object.isFileStoreReadOnly(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeBoolean(value);
            return out;
        }

        /**
         * Resolves two paths, decodes the options and replies with one boolean.
         */
        static BinaryOutput isSameFile(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Path path2 = ReferenceHandles.resolve(in.readLong(), Path.class);
            LinkOption[] linkOptions;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                linkOptions = new LinkOption[loc0];
                for (int i = 0; i < linkOptions.length; i++) {
                    linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                }
            } else {
                linkOptions = null;
            }
            boolean value = object.isSameFile(path, path2, linkOptions);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeBoolean(value);
            return out;
        }

        static BinaryOutput move(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Path target = ReferenceHandles.resolve(in.readLong(), Path.class);
            CopyOption[] copyOptions;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                copyOptions = new CopyOption[loc0];
                for (int i = 0; i < copyOptions.length; i++) {
                    copyOptions[i] = copyOptionMarshaller.read(isolate, in);
                }
            } else {
                copyOptions = null;
            }
            object.move(path, target, copyOptions);
            return null;
        }

        /**
         * Reads the open-option set before the attribute count, then registers the returned
         * channel and writes its handle.
         */
        static BinaryOutput newByteChannel(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Set<? extends OpenOption> modes = openOptionSetMarshaller.read(isolate, in);
            FileAttribute<?>[] fileAttributes;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                fileAttributes = new FileAttribute<?>[loc0];
                for (int i = 0; i < fileAttributes.length; i++) {
                    fileAttributes[i] = fileAttributeMarshaller.read(isolate, in);
                }
            } else {
                fileAttributes = null;
            }
            SeekableByteChannel value = object.newByteChannel(path, modes, fileAttributes);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(value));
            return out;
        }

        /**
         * A zero filter handle means no filter. Otherwise the filter stays in the sender and is
         * reached through a ForeignDirectoryStreamFilterGen.
         */
        static BinaryOutput newDirectoryStream(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            long filterHandle = in.readLong();
            DirectoryStream.Filter<? super Path> filter = filterHandle != 0 ? ForeignDirectoryStreamFilterGen.create(Peer.create(isolate, filterHandle)) : null;
            DirectoryStream<Path> value = object.newDirectoryStream(path, filter);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(value));
            return out;
        }

        /**
         * The path is read as a string, matching writeString on the start point, and the parsed
         * Path is returned as a handle.
         */
        static BinaryOutput parsePathFromString(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            String path = in.readString();
            Path value = object.parsePath(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(value));
            return out;
        }

        static BinaryOutput parsePathFromUri(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            // The URI is decoded with uriMarshaller.
            URI uri = uriMarshaller.read(isolate, in);
            // The parsed Path is registered and its handle written, as in the String form.
            Path value = object.parsePath(uri);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(value));
            return out;
        }

        /**
         * Reads the attribute string between the path handle and the options count, the order the
         * start point wrote them.
         */
        static BinaryOutput readAttributes(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            String attributes = in.readString();
            LinkOption[] linkOptions;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                linkOptions = new LinkOption[loc0];
                for (int i = 0; i < linkOptions.length; i++) {
                    linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                }
            } else {
                linkOptions = null;
            }
            Map<String, Object> value = object.readAttributes(path, attributes, linkOptions);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            // The map is written with fileAttributeMapMarshaller into the claimed request buffer.
            fileAttributeMapMarshaller.write(out, value);
            return out;
        }

        static BinaryOutput readSymbolicLink(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path link = ReferenceHandles.resolve(in.readLong(), Path.class);
            Path value = object.readSymbolicLink(link);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(value));
            return out;
        }

        /**
         * Reads the name, the value and then the options, the exact order the start point's
         * setAttribute wrote them, and returns null.
         */
        static BinaryOutput setAttribute(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            String attribute = in.readString();
            Object value = fileAttributeValueMarshaller.read(isolate, in);
            LinkOption[] linkOptions;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                linkOptions = new LinkOption[loc0];
                for (int i = 0; i < linkOptions.length; i++) {
                    linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                }
            } else {
                linkOptions = null;
            }
            object.setAttribute(path, attribute, value, linkOptions);
            return null;
        }

        /**
         * Resolves two handles and replies with nothing.
         */
        static BinaryOutput setCurrentWorkingDirectory(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path currentWorkingDirectory = ReferenceHandles.resolve(in.readLong(), Path.class);
            object.setCurrentWorkingDirectory(currentWorkingDirectory);
            return null;
        }

        static BinaryOutput toAbsolutePath(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            Path value = object.toAbsolutePath(path);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(value));
            return out;
        }

        /**
         * Decodes the options after the path, then registers the resolved Path and replies with
         * its handle.
         */
        static BinaryOutput toRealPath(ProcessIsolate isolate, BinaryInput in) throws Throwable {
            FileSystem object = ReferenceHandles.resolve(in.readLong(), FileSystem.class);
            Path path = ReferenceHandles.resolve(in.readLong(), Path.class);
            LinkOption[] linkOptions;
            int loc0 = in.readInt();
            if (loc0 != -1) {
                linkOptions = new LinkOption[loc0];
                for (int i = 0; i < linkOptions.length; i++) {
                    linkOptions[i] = linkOptionMarshaller.read(isolate, in);
                }
            } else {
                linkOptions = null;
            }
            Path value = object.toRealPath(path, linkOptions);
            BinaryOutput out = BinaryOutput.claimBuffer(in);
            out.writeLong(ReferenceHandles.create(value));
            return out;
        }
    }

    /**
     * Routes one process message by the method id in its low 16 bits; the service bits are
     * ignored, so sending only this service's messages here is up to the caller. For an id of
     * 196630, 196630 & 65535 = 22, so readAttributes runs.
     */
    static BinaryOutput dispatch(int id, ProcessIsolate isolate, BinaryInput in) throws Throwable {
        switch (id & 0xFFFF) {
            case CHECK_ACCESS_ID:
                return ProcessToProcessEndPoint.checkAccess(isolate, in);
            case COPY_ID:
                return ProcessToProcessEndPoint.copy(isolate, in);
            case CREATE_DIRECTORY_ID:
                return ProcessToProcessEndPoint.createDirectory(isolate, in);
            case CREATE_LINK_ID:
                return ProcessToProcessEndPoint.createLink(isolate, in);
            case CREATE_SYMBOLIC_LINK_ID:
                return ProcessToProcessEndPoint.createSymbolicLink(isolate, in);
            case DELETE_ID:
                return ProcessToProcessEndPoint.delete(isolate, in);
            case GET_ENCODING_ID:
                return ProcessToProcessEndPoint.getEncoding(isolate, in);
            case GET_FILE_STORE_BLOCK_SIZE_ID:
                return ProcessToProcessEndPoint.getFileStoreBlockSize(isolate, in);
            case GET_FILE_STORE_TOTAL_SPACE_ID:
                return ProcessToProcessEndPoint.getFileStoreTotalSpace(isolate, in);
            case GET_FILE_STORE_UNALLOCATED_SPACE_ID:
                return ProcessToProcessEndPoint.getFileStoreUnallocatedSpace(isolate, in);
            case GET_FILE_STORE_USABLE_SPACE_ID:
                return ProcessToProcessEndPoint.getFileStoreUsableSpace(isolate, in);
            case GET_MIME_TYPE_ID:
                return ProcessToProcessEndPoint.getMimeType(isolate, in);
            case GET_PATH_SEPARATOR_ID:
                return ProcessToProcessEndPoint.getPathSeparator(isolate, in);
            case GET_SEPARATOR_ID:
                return ProcessToProcessEndPoint.getSeparator(isolate, in);
            case GET_TEMP_DIRECTORY_ID:
                return ProcessToProcessEndPoint.getTempDirectory(isolate, in);
            case IS_FILE_STORE_READ_ONLY_ID:
                return ProcessToProcessEndPoint.isFileStoreReadOnly(isolate, in);
            case IS_SAME_FILE_ID:
                return ProcessToProcessEndPoint.isSameFile(isolate, in);
            case MOVE_ID:
                return ProcessToProcessEndPoint.move(isolate, in);
            case NEW_BYTE_CHANNEL_ID:
                return ProcessToProcessEndPoint.newByteChannel(isolate, in);
            case NEW_DIRECTORY_STREAM_ID:
                return ProcessToProcessEndPoint.newDirectoryStream(isolate, in);
            case PARSE_PATH_FROM_STRING_ID:
                return ProcessToProcessEndPoint.parsePathFromString(isolate, in);
            case PARSE_PATH_FROM_URI_ID:
                return ProcessToProcessEndPoint.parsePathFromUri(isolate, in);
            case READ_ATTRIBUTES_ID:
                return ProcessToProcessEndPoint.readAttributes(isolate, in);
            case READ_SYMBOLIC_LINK_ID:
                return ProcessToProcessEndPoint.readSymbolicLink(isolate, in);
            case SET_ATTRIBUTE_ID:
                return ProcessToProcessEndPoint.setAttribute(isolate, in);
            case SET_CURRENT_WORKING_DIRECTORY_ID:
                return ProcessToProcessEndPoint.setCurrentWorkingDirectory(isolate, in);
            case TO_ABSOLUTE_PATH_ID:
                return ProcessToProcessEndPoint.toAbsolutePath(isolate, in);
            case TO_REAL_PATH_ID:
                return ProcessToProcessEndPoint.toRealPath(isolate, in);
            default:
                // Any method id outside 0 to 27 ends here. The message shows the full id with its
                // service bits, which helps tell which service sent it.
                throw new IllegalArgumentException("Unknown message id " + id);
        }
    }
}
