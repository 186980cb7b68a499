/*
 * A BooleanSupplier that always answers true, so whatever is conditioned on it is always in effect
 * in this build.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.function.BooleanSupplier;

/**
 * Whether this build is the guest of a polyglot isolate, which includes the start points that
 * call the host VM from the native isolate. This build is.
 */
final class PolyglotIsolateGuestFeatureEnabled implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return true;
    }
}
