/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): an object that
 * stands for one of the other side.
 */
package org.graalvm.nativebridge;

public interface ForeignObject {

    Peer getPeer();
}
