/*
 * Supplies the handler that turns an IsolateDeathException into an unchecked CancellationException
 * that names the receiver's peer.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.concurrent.CancellationException;

import org.graalvm.nativebridge.ForeignObject;
import org.graalvm.nativebridge.IsolateDeathException;

/**
 * What a start point does when the isolate of its peer has died.
 */
final class IsolateDeathHandlerSupport {

    private IsolateDeathHandlerSupport() {
    }

    /**
     * Turns the death of the isolate into a cancellation of the call.
     */
    static final class AsCancelledException {

        private AsCancelledException() {
        }

        /**
         * Never returns normally. CancellationException has no constructor that takes a cause, so
         * initCause attaches the IsolateDeathException to keep it in the trace.
         */
        static void handleIsolateDeath(ForeignObject receiver, IsolateDeathException isolateDeath) {
            CancellationException cancelled = new CancellationException("The isolate of " + receiver.getPeer() + " is gone.");
            cancelled.initCause(isolateDeath);
            throw cancelled;
        }
    }
}
