/*
 * Builds, once at class initialization, the MarshallerConfig that turns bridge arguments, results
 * and exceptions into bytes and back. Each marshaller writes its fields in a fixed order, reads
 * them back in that same order and estimates the byte count with inferSize. Both sides must
 * register identical marshallers and option lists, because options, permissions and value tags
 * travel as bare numbers. The marshallers compose: set marshallers wrap option marshallers, and
 * the file attribute and attribute map marshallers share one AttributeValueMarshaller.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.TypeLiteral;

/**
 * The marshallers of the types that the bridge writes as bytes: exceptions, options, option
 * sets, file attributes, charsets, URIs and attribute maps and values.
 */
final class PolyglotMarshallerConfig {

    /**
     * Marks a {@code Map<String, Object>} of file attributes, as readAttributes returns it.
     */
    @interface FileAttributeMap {
    }

    /**
     * Marks an {@code Object} that is one file attribute value, as setAttribute takes it.
     */
    @interface FileAttributeValue {
    }

    /**
     * Created eagerly, because EnterprisePolyglotForeignFactoryGen takes its Throwable marshaller
     * from it in its own static initializer.
     */
    private static final MarshallerConfig INSTANCE = createConfig();

    private PolyglotMarshallerConfig() {
    }

    static MarshallerConfig getInstance() {
        return INSTANCE;
    }

    /**
     * One AttributeValueMarshaller serves the single values, file attributes and attribute maps.
     * The plain Map<String, Object> and Object registrations are tied to the FileAttributeMap and
     * FileAttributeValue annotation types.
     */
    private static MarshallerConfig createConfig() {
        AttributeValueMarshaller value = new AttributeValueMarshaller();
        return MarshallerConfig.newBuilder()
                        .registerMarshaller(Throwable.class, new ThrowableMarshaller())
                        .registerMarshaller(LinkOption.class, new OptionMarshaller<>(options(LinkOption.values())))
                        .registerMarshaller(CopyOption.class, new OptionMarshaller<CopyOption>(options(StandardCopyOption.values(), LinkOption.values())))
                        .registerMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {
                        }, new SetMarshaller<>(new OptionMarshaller<>(options(AccessMode.values()))))
                        .registerMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {
                        }, new SetMarshaller<>(new OptionMarshaller<OpenOption>(options(StandardOpenOption.values(), LinkOption.values()))))
                        .registerMarshaller(new TypeLiteral<FileAttribute<?>>() {
                        }, new FileAttributeMarshaller(value))
                        .registerMarshaller(Charset.class, new StringFormMarshaller<>(Charset::name, Charset::forName))
                        .registerMarshaller(URI.class, new StringFormMarshaller<>(URI::toString, URI::create))
                        .registerMarshaller(new TypeLiteral<Map<String, Object>>() {
                        }, new AttributeMapMarshaller(value), FileAttributeMap.class)
                        .registerMarshaller(Object.class, value, FileAttributeValue.class)
                        .build();
    }

    @SafeVarargs
    private static <T> List<T> options(T[]... groups) {
        List<T> all = new ArrayList<>();
        for (T[] group : groups) {
            all.addAll(List.of(group));
        }
        return all;
    }

    private static int sizeOf(String s) {
        // Estimate for one string field: 5 plus its char count, with null counted as 5; e.g. "abc"
        // gives 8.
        return 5 + (s != null ? s.length() : 0);
    }

    /**
     * A throwable as its class name and message, and for a FileSystemException also its file,
     * other file and reason. Read back as the same class where it has a public constructor that
     * takes those strings, else as a RuntimeException that names the class and message.
     */
    private static final class ThrowableMarshaller implements BinaryMarshaller<Throwable> {

        @Override
        public void write(BinaryOutput out, Throwable t) {
            // Field order: class name, message, the FileSystemException flag, then file, other
            // file and reason only when the flag is set. read follows exactly this order.
            out.writeString(t.getClass().getName());
            out.writeString(t.getMessage());
            out.writeBoolean(t instanceof FileSystemException);
            if (t instanceof FileSystemException) {
                FileSystemException e = (FileSystemException) t;
                out.writeString(e.getFile());
                out.writeString(e.getOtherFile());
                out.writeString(e.getReason());
            }
        }

        @Override
        public Throwable read(Isolate isolate, BinaryInput in) {
            String className = in.readString();
            String message = in.readString();
            boolean fileSystemException = in.readBoolean();
            // The three file fields are read only when the writer set the flag; otherwise they
            // stay null and nothing more is consumed.
            String file = fileSystemException ? in.readString() : null;
            String otherFile = fileSystemException ? in.readString() : null;
            String reason = fileSystemException ? in.readString() : null;
            try {
                // Loads without initializing the class, through this class's loader. A name that
                // is missing or isn't a Throwable ends in the RuntimeException fallback below.
                Class<? extends Throwable> c = Class.forName(className, false, PolyglotMarshallerConfig.class.getClassLoader()).asSubclass(Throwable.class);
                if (fileSystemException) {
                    try {
                        // getConstructor finds only public constructors. The (file, otherFile,
                        // reason) form fits NoSuchFileException, AccessDeniedException and
                        // similar, so getFile survives. The message field is unused for these.
                        return c.getConstructor(String.class, String.class, String.class).newInstance(file, otherFile, reason);
                    } catch (NoSuchMethodException e) {
                        // Without the three-string constructor only the file is passed. If there
                        // is no single-string constructor either, NoSuchMethodException reaches
                        // the outer catch.
                        return c.getConstructor(String.class).newInstance(file);
                    }
                }
                // Other throwables need a public (String) constructor; e.g. a NullPointerException
                // comes back as one with its message. Cause and stack trace are never written, so
                // they are lost.
                return c.getConstructor(String.class).newInstance(message);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // Also reached when the class is abstract or its constructor throws, since both
                // are reflective failures. The class name is kept in the message.
                return new RuntimeException(className + ": " + message);
            }
        }

        @Override
        public int inferSize(Throwable t) {
            // Mirrors write, with the flag counted as 1. E.g. java.lang.NullPointerException (30
            // chars) with message "x" gives 35 + 6 + 1 = 42.
            int size = sizeOf(t.getClass().getName()) + sizeOf(t.getMessage()) + 1;
            if (t instanceof FileSystemException) {
                FileSystemException e = (FileSystemException) t;
                size += sizeOf(e.getFile()) + sizeOf(e.getOtherFile()) + sizeOf(e.getReason());
            }
            return size;
        }
    }

    /**
     * One of a fixed list of options, as its index in the list; -1 is null.
     */
    private static final class OptionMarshaller<T> implements BinaryMarshaller<T> {

        /**
         * A value's wire index is its position in this list, so writer and reader need equal lists
         * in equal order.
         */
        private final List<T> options;

        OptionMarshaller(List<T> options) {
            this.options = options;
        }

        @Override
        public void write(BinaryOutput out, T option) {
            // The lists hold no null, so indexOf gives -1 for null and the check lets it through
            // as the null marker. An unknown non-null option is refused instead.
            int index = options.indexOf(option);
            if (option != null && index < 0) {
                throw new IllegalArgumentException("Unsupported option " + option);
            }
            out.writeInt(index);
        }

        @Override
        public T read(Isolate isolate, BinaryInput in) {
            int index = in.readInt();
            // Any negative index reads as null, and an index past the end makes List.get throw
            // IndexOutOfBoundsException.
            return index >= 0 ? options.get(index) : null;
        }

        @Override
        public int inferSize(T option) {
            // One int for every option, null included.
            return 4;
        }
    }

    /**
     * A set as its size, then its elements; a size of -1 is null.
     */
    private static final class SetMarshaller<E> implements BinaryMarshaller<Set<? extends E>> {

        private final BinaryMarshaller<E> element;

        SetMarshaller(BinaryMarshaller<E> element) {
            this.element = element;
        }

        @Override
        public void write(BinaryOutput out, Set<? extends E> set) {
            // Null writes -1 and no elements while an empty set writes 0, so the two stay
            // distinct.
            out.writeInt(set != null ? set.size() : -1);
            if (set != null) {
                for (E e : set) {
                    element.write(out, e);
                }
            }
        }

        @Override
        public Set<? extends E> read(Isolate isolate, BinaryInput in) {
            int size = in.readInt();
            if (size < 0) {
                return null;
            }
            // LinkedHashSet keeps wire order; elements that read back equal collapse, so the
            // result can hold fewer than size entries.
            Set<E> set = new LinkedHashSet<>();
            for (int i = 0; i < size; i++) {
                set.add(element.read(isolate, in));
            }
            return set;
        }

        @Override
        public int inferSize(Set<? extends E> set) {
            // 4 for the size plus each element's own estimate; null and empty both give 4.
            int size = 4;
            if (set != null) {
                for (E e : set) {
                    size += element.inferSize(e);
                }
            }
            return size;
        }
    }

    /**
     * A value as the string form that parse turns back into it; null stays null.
     */
    private static final class StringFormMarshaller<T> implements BinaryMarshaller<T> {

        private final Function<T, String> format;
        private final Function<String, T> parse;

        StringFormMarshaller(Function<T, String> format, Function<String, T> parse) {
            this.format = format;
            this.parse = parse;
        }

        @Override
        public void write(BinaryOutput out, T value) {
            // Null is written as a null string without calling format, so format never sees null.
            out.writeString(value != null ? format.apply(value) : null);
        }

        @Override
        public T read(Isolate isolate, BinaryInput in) {
            String s = in.readString();
            // parse runs only on a non-null string; e.g. "UTF-16LE" becomes
            // StandardCharsets.UTF_16LE again.
            return s != null ? parse.apply(s) : null;
        }

        @Override
        public int inferSize(T value) {
            // Counts the same string that write produces; e.g. the URI "file:/a" gives 5 + 7 = 12.
            return sizeOf(value != null ? format.apply(value) : null);
        }
    }

    /**
     * A file attribute as its name and its value.
     */
    private static final class FileAttributeMarshaller implements BinaryMarshaller<FileAttribute<?>> {

        private final AttributeValueMarshaller value;

        FileAttributeMarshaller(AttributeValueMarshaller value) {
            this.value = value;
        }

        @Override
        public void write(BinaryOutput out, FileAttribute<?> attribute) {
            // Name first, then the tagged value; e.g. PosixFilePermissions.asFileAttribute gives
            // "posix:permissions" and a permission set written under the PERMISSIONS tag.
            out.writeString(attribute.name());
            value.write(out, attribute.value());
        }

        @Override
        public FileAttribute<?> read(Isolate isolate, BinaryInput in) {
            String name = in.readString();
            Object v = value.read(isolate, in);
            // The reader gets an anonymous FileAttribute holding the decoded name and value, so a
            // permission set arrives as an EnumSet.
            return new FileAttribute<>() {
                @Override
                public String name() {
                    return name;
                }

                @Override
                public Object value() {
                    return v;
                }
            };
        }

        @Override
        public int inferSize(FileAttribute<?> attribute) {
            return sizeOf(attribute.name()) + value.inferSize(attribute.value());
        }
    }

    /**
     * An attribute map as its size, then each name and value in the map's order; a size of -1 is
     * null.
     */
    private static final class AttributeMapMarshaller implements BinaryMarshaller<Map<String, Object>> {

        private final AttributeValueMarshaller value;

        AttributeMapMarshaller(AttributeValueMarshaller value) {
            this.value = value;
        }

        @Override
        public void write(BinaryOutput out, Map<String, Object> map) {
            // -1 marks a null map, 0 an empty one.
            out.writeInt(map != null ? map.size() : -1);
            if (map != null) {
                // Entries are written in the map's own iteration order.
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    out.writeString(e.getKey());
                    value.write(out, e.getValue());
                }
            }
        }

        @Override
        public Map<String, Object> read(Isolate isolate, BinaryInput in) {
            int size = in.readInt();
            if (size < 0) {
                return null;
            }
            // LinkedHashMap keeps wire order, so the reader sees the writer's key order; a
            // repeated name keeps its last value.
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                String name = in.readString();
                map.put(name, value.read(isolate, in));
            }
            return map;
        }

        @Override
        public int inferSize(Map<String, Object> map) {
            // 4 for the size plus, per entry, sizeOf the key and the value's estimate.
            int size = 4;
            if (map != null) {
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    size += sizeOf(e.getKey()) + value.inferSize(e.getValue());
                }
            }
            return size;
        }
    }

    /**
     * One attribute value as a tag and its content: null, Boolean, Integer, Long, String,
     * FileTime, a set of PosixFilePermission, the bytes of a byte array or byte buffer, read back
     * as a byte array, or a user or group principal by name, which is looked up again on reading.
     * Any other value goes as its string form.
     */
    private static final class AttributeValueMarshaller implements BinaryMarshaller<Object> {

        /**
         * Every value starts with one of these tags as an int; both sides must use the same
         * numbers.
         */
        private static final int NULL = 0;
        private static final int BOOLEAN = 1;
        private static final int INTEGER = 2;
        private static final int LONG = 3;
        private static final int STRING = 4;
        private static final int FILE_TIME = 5;
        private static final int PERMISSIONS = 6;
        private static final int USER = 7;
        private static final int GROUP = 8;
        private static final int BYTES = 9;

        @Override
        public void write(BinaryOutput out, Object value) {
            // Order of tests matters: sets are matched by content, GroupPrincipal shares the
            // UserPrincipal branch, and anything unmatched falls to STRING.
            if (value == null) {
                out.writeInt(NULL);
            } else if (value instanceof Boolean) {
                out.writeInt(BOOLEAN);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                out.writeInt(INTEGER);
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeInt(LONG);
                out.writeLong((Long) value);
            } else if (value instanceof FileTime) {
                // Written as seconds and nanoseconds since the epoch, so sub-second parts such as
                // microseconds survive.
                Instant instant = ((FileTime) value).toInstant();
                out.writeInt(FILE_TIME);
                out.writeLong(instant.getEpochSecond());
                out.writeInt(instant.getNano());
            } else if (isPermissions(value)) {
                Set<?> permissions = (Set<?>) value;
                out.writeInt(PERMISSIONS);
                out.writeInt(permissions.size());
                for (Object p : permissions) {
                    // Written by ordinal, which the reader indexes into
                    // PosixFilePermission.values(), so both sides need the same enum order.
                    out.writeInt(((PosixFilePermission) p).ordinal());
                }
            } else if (value instanceof UserPrincipal) {
                // GroupPrincipal extends UserPrincipal, so one branch takes both, and the tag
                // tells the reader which lookup to do.
                out.writeInt(value instanceof GroupPrincipal ? GROUP : USER);
                out.writeString(((UserPrincipal) value).getName());
            } else if (value instanceof byte[] || value instanceof ByteBuffer) {
                out.writeInt(BYTES);
                // ISO-8859-1 maps each byte 0..255 to one char and back, so a byte such as (byte)
                // 200 survives, and the string's length equals the byte count.
                out.writeString(new String(bytes(value), StandardCharsets.ISO_8859_1));
            } else {
                out.writeInt(STRING);
                // Any other type, such as a fileKey, arrives as its toString text and reads back
                // as a String, not as the original type.
                out.writeString(value.toString());
            }
        }

        private static boolean isPermissions(Object value) {
            // Every element is checked, so an empty set of any type counts as permissions and
            // reads back as an empty EnumSet of PosixFilePermission.
            return value instanceof Set && ((Set<?>) value).stream().allMatch(PosixFilePermission.class::isInstance);
        }

        /**
         * The bytes of a byte array, or the remaining bytes of a byte buffer, which keeps its
         * position.
         */
        private static byte[] bytes(Object value) {
            if (value instanceof ByteBuffer) {
                // duplicate shares the content but has its own position, so draining it leaves the
                // caller's buffer position unchanged.
                ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                return bytes;
            }
            // A byte array is used as it is, without a copy.
            return (byte[]) value;
        }

        @Override
        public Object read(Isolate isolate, BinaryInput in) {
            int tag = in.readInt();
            switch (tag) {
                case NULL:
                    return null;
                case BOOLEAN:
                    return in.readBoolean();
                case INTEGER:
                    return in.readInt();
                case LONG:
                    return in.readLong();
                case STRING:
                    return in.readString();
                case FILE_TIME:
                    // Reads seconds before nanoseconds, the same order the writer used.
                    return FileTime.from(Instant.ofEpochSecond(in.readLong(), in.readInt()));
                case PERMISSIONS:
                    Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
                    // Count first, then that many ordinals; a count of 0 or less gives an empty
                    // set.
                    for (int i = in.readInt(); i > 0; i--) {
                        permissions.add(PosixFilePermission.values()[in.readInt()]);
                    }
                    return permissions;
                case USER:
                case GROUP:
                    String name = in.readString();
                    // The name is looked up again in the reading side's default file system, so it
                    // must exist there. A failed lookup surfaces as UncheckedIOException.
                    UserPrincipalLookupService lookup = FileSystems.getDefault().getUserPrincipalLookupService();
                    try {
                        return tag == USER ? lookup.lookupPrincipalByName(name) : lookup.lookupPrincipalByGroupName(name);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                case BYTES:
                    // Decoding with the same charset gives back the original bytes one for one.
                    return in.readString().getBytes(StandardCharsets.ISO_8859_1);
                default:
                    // Tags outside 0..9 are refused.
                    throw new IllegalArgumentException("Unknown attribute value tag " + tag);
            }
        }

        @Override
        public int inferSize(Object value) {
            // Mirrors write, counting the tag and each int as 4, a long as 8 and a boolean as 1:
            // Boolean 5, Integer 8, Long 12, FileTime 4 + 8 + 4, permissions tag, count and 4
            // each.
            if (value instanceof Boolean) {
                return 5;
            } else if (value instanceof Integer) {
                return 8;
            } else if (value instanceof Long) {
                return 12;
            } else if (value instanceof FileTime) {
                return 16;
            } else if (isPermissions(value)) {
                return 8 + 4 * ((Set<?>) value).size();
            } else if (value instanceof UserPrincipal) {
                return 4 + sizeOf(((UserPrincipal) value).getName());
            } else if (value instanceof byte[]) {
                // Tag plus sizeOf the ISO-8859-1 string, whose length equals the byte count; e.g.
                // 3 bytes give 4 + 5 + 3 = 12.
                return 9 + ((byte[]) value).length;
            } else if (value instanceof ByteBuffer) {
                return 9 + ((ByteBuffer) value).remaining();
            }
            // Null costs only its tag, 4; other values count their toString text, e.g. one
            // printing as "ab" gives 4 + 7 = 11.
            return 4 + (value != null ? sizeOf(value.toString()) : 0);
        }
    }
}
