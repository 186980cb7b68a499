/*
 * Stand-in for the outside package org.graalvm.jniutils (see README.md): copies between Java
 * arrays and strings of the host VM and buffers of the native side.
 */
package org.graalvm.jniutils;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.nativeimage.c.type.CCharPointer;

public final class JNIUtil {

    private JNIUtil() {
    }

    public static JByteArray NewByteArray(JNIEnv env, int length) {
        return new JByteArray(new byte[length]);
    }

    public static int GetArrayLength(JNIEnv env, JByteArray array) {
        return ((byte[]) array.referent).length;
    }

    public static void SetByteArrayRegion(JNIEnv env, JByteArray array, int start, int length, CCharPointer buffer) {
        byte[] bytes = (byte[]) array.referent;
        for (int i = 0; i < length; i++) {
            bytes[start + i] = buffer.read(i);
        }
    }

    public static void GetByteArrayRegion(JNIEnv env, JByteArray array, int start, int length, CCharPointer buffer) {
        byte[] bytes = (byte[]) array.referent;
        for (int i = 0; i < length; i++) {
            buffer.write(i, bytes[start + i]);
        }
    }

    public static String createString(JNIEnv env, JString string) {
        return (String) string.referent;
    }

    public static JString createHSString(JNIEnv env, String string) {
        return new JString(string);
    }
}
