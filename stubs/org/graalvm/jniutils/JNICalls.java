/*
 * Stand-in for the outside package org.graalvm.jniutils (see README.md): a JNI call invokes the
 * static Java method in this JVM, with each argument slot converted by the parameter's type.
 */
package org.graalvm.jniutils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNI.JValue;

public final class JNICalls {

    public void callStaticVoid(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        // env and clazz are ignored in this stub, and an exception thrown by the method reaches
        // the caller at once, where JNI itself would leave it pending on the thread.
        method.invoke(args);
    }

    public JObject callStaticJObject(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        Object result = method.invoke(args);
        Class<?> type = method.method.getReturnType();
        if (type == String.class) {
            return new JString((String) result);
        } else if (type == byte[].class) {
            return new JByteArray((byte[]) result);
        }
        return new JObject(result);
    }

    public long callStaticLong(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        return (Long) method.invoke(args);
    }

    public boolean callStaticBoolean(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        return (Boolean) method.invoke(args);
    }

    public static final class JNIMethod {

        final Method method;

        private JNIMethod(Method method) {
            this.method = method;
        }

        /**
         * The method of the class with the given name and JVM descriptor, as JNI's GetMethodID
         * and GetStaticMethodID find it.
         */
        public static JNIMethod findMethod(JNIEnv env, JClass clazz, boolean isStatic, String name, String descriptor) {
            // Only clazz's own declared methods are searched here, while JNI's GetMethodID also
            // finds inherited ones, and a miss throws at once where JNI returns null with a
            // NoSuchMethodError pending.
            for (Method m : ((Class<?>) clazz.referent).getDeclaredMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == isStatic && descriptor(m).equals(descriptor)) {
                    m.setAccessible(true);
                    return new JNIMethod(m);
                }
            }
            throw new NoSuchMethodError(name + descriptor);
        }

        private static String descriptor(Method m) {
            StringBuilder sb = new StringBuilder("(");
            for (Class<?> p : m.getParameterTypes()) {
                sb.append(p.descriptorString());
            }
            return sb.append(')').append(m.getReturnType().descriptorString()).toString();
        }

        Object invoke(JValue args) {
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object slot = args.slots[i];
                values[i] = types[i] == long.class ? (Long) slot : slot == null ? null : ((JObject) slot).referent;
            }
            try {
                return method.invoke(null, values);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new UndeclaredThrowableException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
