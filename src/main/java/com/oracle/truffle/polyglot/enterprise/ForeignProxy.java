/*
 * Builds a java.lang.reflect.Proxy that implements the requested interface plus ForeignObject and
 * keeps the peer in its handler's closure.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.lang.reflect.Proxy;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.Peer;

/**
 * Makes the objects that ForeignPathGen, ForeignSeekableByteChannelGen, ForeignDirectoryStreamGen
 * and ForeignDirectoryStreamFilterGen hand out: a {@link ForeignObject} of the given interface
 * that holds its peer, so that it can be handed back to the other side. The interface's own
 * operations are bridged by classes that this code base does not hold, so they are unsupported.
 */
final class ForeignProxy {

    private ForeignProxy() {
    }

    /**
     * Methods declared by ForeignObject return the peer. Everything else throws
     * UnsupportedOperationException, including equals, hashCode and toString, which Proxy routes
     * to the handler as Object methods. So these proxies can't be printed or used as hash keys.
     */
    static <T> T create(Class<T> type, Peer peer) {
        return type.cast(Proxy.newProxyInstance(ForeignObject.class.getClassLoader(), new Class<?>[]{type, ForeignObject.class}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == ForeignObject.class) {
                return peer;
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not bridged.");
        }));
    }
}
