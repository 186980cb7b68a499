/*
 * Stand-in for the outside package org.graalvm.word (see README.md): a machine word.
 */
package org.graalvm.word;

public interface WordBase {

    long rawValue();
}
