/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): captures a generic
 * type from an anonymous subclass.
 */
package org.graalvm.nativebridge;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeLiteral<T> {

    private final Type type;

    protected TypeLiteral() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof TypeLiteral && type.equals(((TypeLiteral<?>) other).type);
    }

    @Override
    public final int hashCode() {
        return type.hashCode();
    }
}
