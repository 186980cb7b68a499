/*
 * Stand-in for the outside package org.graalvm.jniutils (see README.md): marks a method that
 * the other side calls through JNI.
 */
package org.graalvm.jniutils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface JNIEntryPoint {
}
