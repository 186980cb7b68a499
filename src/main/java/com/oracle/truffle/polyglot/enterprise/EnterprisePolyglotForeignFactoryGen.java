/*
 * Maps definition classes to service ids and routes each incoming message by the service id in the
 * top 16 bits of its message id. dispatch is the handler a ProcessIsolate is built with. It passes
 * the whole id on to ForeignFileSystemGen.dispatch, which uses the method part. Any failure,
 * including an unknown service, is wrapped in a ForeignException built with the Throwable
 * marshaller of PolyglotMarshallerConfig.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.ProcessIsolate;

/**
 * The service ids of the bridged definition classes, and the entry point of every message that
 * arrives from another process. A message id holds the service id in its high 16 bits and the
 * method id in its low 16 bits.
 */
final class EnterprisePolyglotForeignFactoryGen {

    /**
     * Must match the high 16 bits of every file system message id, e.g. 0x00010004 carries service
     * 1 and method 4.
     */
    private static final int FOREIGN_FILE_SYSTEM_ID = 1;

    /**
     * Read from the shared config when this class initializes, so the sender gets the thrown class
     * and message back.
     */
    private static final BinaryMarshaller<Throwable> exceptionMarshaller = PolyglotMarshallerConfig.getInstance().lookupMarshaller(Throwable.class);

    private EnterprisePolyglotForeignFactoryGen() {
    }

    /**
     * Compares by identity, so only ForeignFileSystem itself maps to a service; any other class
     * fails.
     */
    static int lookupServiceId(Class<?> definitionClass) {
        if (definitionClass == ForeignFileSystem.class) {
            return FOREIGN_FILE_SYSTEM_ID;
        }
        throw new IllegalArgumentException("Unknown definition class " + definitionClass.getName());
    }

    /**
     * Routes a message to its service and returns the reply. Anything thrown goes back to the
     * sender as a ForeignException, which rethrows the original there.
     */
    static BinaryOutput dispatch(int id, ProcessIsolate isolate, BinaryInput in) {
        try {
            // The unsigned shift keeps the service in 0..65535 even when the id's top bit is set,
            // instead of giving a negative number.
            switch (id >>> 16) {
                case FOREIGN_FILE_SYSTEM_ID:
                    return ForeignFileSystemGen.dispatch(id, isolate, in);
                default:
                    throw new IllegalArgumentException("Unknown service id " + (id >>> 16) + " of message id " + id);
            }
        } catch (Throwable t) {
            throw ForeignException.forThrowable(t, exceptionMarshaller);
        }
    }
}
