/*
 * Stand-in for the outside package org.graalvm.word (see README.md): a pointer word; 0 is null.
 */
package org.graalvm.word;

public interface PointerBase extends WordBase {

    default boolean isNull() {
        return rawValue() == 0;
    }

    default boolean isNonNull() {
        return rawValue() != 0;
    }
}
