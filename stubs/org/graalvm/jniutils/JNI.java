/*
 * Stand-in for the outside package org.graalvm.jniutils (see README.md). The host VM is this
 * JVM: a JNI reference is a Java object holding the referenced object, with a reference number
 * as its raw value (0 for a null reference).
 */
package org.graalvm.jniutils;

import java.util.concurrent.atomic.AtomicLong;

import org.graalvm.word.PointerBase;

public final class JNI {

    private static final AtomicLong NEXT_REFERENCE = new AtomicLong(1);

    private JNI() {
    }

    /**
     * The JNI environment of one thread, handed out by {@link JNIMethodScope#env()}.
     */
    public static final class JNIEnv {

        JNIEnv() {
        }
    }

    public static class JObject implements PointerBase {

        final Object referent;
        private final long reference;

        public JObject(Object referent) {
            this.referent = referent;
            this.reference = referent != null ? NEXT_REFERENCE.getAndIncrement() : 0;
        }

        @Override
        public long rawValue() {
            return reference;
        }
    }

    public static final class JString extends JObject {

        JString(String referent) {
            super(referent);
        }
    }

    public static final class JByteArray extends JObject {

        JByteArray(byte[] referent) {
            super(referent);
        }
    }

    public static final class JClass extends JObject {

        public JClass(Class<?> referent) {
            super(referent);
        }
    }

    /**
     * Argument slots of a JNI call; addressOf(i) is a view of slot i onwards.
     */
    public static final class JValue {

        final Object[] slots;
        private final int index;

        public JValue(int numberOfSlots) {
            this(new Object[numberOfSlots], 0);
        }

        private JValue(Object[] slots, int index) {
            this.slots = slots;
            this.index = index;
        }

        public JValue addressOf(int slot) {
            return new JValue(slots, index + slot);
        }

        public void setJObject(JObject value) {
            slots[index] = value;
        }

        public void setLong(long value) {
            slots[index] = value;
        }
    }
}
