/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): the other side of
 * a bridge, handed to marshallers.
 */
package org.graalvm.nativebridge;

public abstract class Isolate {

    Isolate() {
    }
}
