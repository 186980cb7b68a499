/*
 * Stand-in for the outside package org.graalvm.word (see README.md). Words are Java objects
 * here, so the null pointer is Java null.
 */
package org.graalvm.word;

public final class WordFactory {

    private WordFactory() {
    }

    public static <T extends PointerBase> T nullPointer() {
        // isNull() on it throws NullPointerException.
        return null;
    }
}
