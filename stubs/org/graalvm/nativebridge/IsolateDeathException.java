/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): the other side is
 * gone.
 */
package org.graalvm.nativebridge;

public final class IsolateDeathException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    IsolateDeathException(String message) {
        super(message);
    }
}
