/*
 * Stand-in for the outside package org.graalvm.nativeimage (see README.md): a native isolate,
 * whose raw value is its id.
 */
package org.graalvm.nativeimage;

import org.graalvm.word.PointerBase;

public interface Isolate extends PointerBase {
}
