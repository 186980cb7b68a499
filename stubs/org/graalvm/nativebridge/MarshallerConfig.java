/*
 * Stand-in for the outside package org.graalvm.nativebridge (see README.md): marshallers
 * registered by type and annotations.
 */
package org.graalvm.nativebridge;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MarshallerConfig {

    private final Map<List<Object>, BinaryMarshaller<?>> marshallers;

    private MarshallerConfig(Map<List<Object>, BinaryMarshaller<?>> marshallers) {
        this.marshallers = marshallers;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @SafeVarargs
    public final <T> BinaryMarshaller<T> lookupMarshaller(Class<T> type, Class<? extends Annotation>... annotations) {
        return lookup(type, annotations);
    }

    @SafeVarargs
    public final <T> BinaryMarshaller<T> lookupMarshaller(TypeLiteral<T> type, Class<? extends Annotation>... annotations) {
        return lookup(type.getType(), annotations);
    }

    @SuppressWarnings("unchecked")
    private <T> BinaryMarshaller<T> lookup(Type type, Class<? extends Annotation>[] annotations) {
        BinaryMarshaller<T> marshaller = (BinaryMarshaller<T>) marshallers.get(key(type, annotations));
        if (marshaller == null) {
            throw new IllegalArgumentException("No marshaller for " + type.getTypeName() + " with annotations " + List.of(annotations));
        }
        return marshaller;
    }

    private static List<Object> key(Type type, Class<? extends Annotation>[] annotations) {
        return List.of(type, Set.of(annotations));
    }

    public static final class Builder {

        private final Map<List<Object>, BinaryMarshaller<?>> marshallers = new HashMap<>();

        private Builder() {
        }

        @SafeVarargs
        public final <T> Builder registerMarshaller(Class<T> type, BinaryMarshaller<T> marshaller, Class<? extends Annotation>... annotations) {
            marshallers.put(key(type, annotations), marshaller);
            return this;
        }

        @SafeVarargs
        public final <T> Builder registerMarshaller(TypeLiteral<T> type, BinaryMarshaller<T> marshaller, Class<? extends Annotation>... annotations) {
            marshallers.put(key(type.getType(), annotations), marshaller);
            return this;
        }

        public MarshallerConfig build() {
            return new MarshallerConfig(new HashMap<>(marshallers));
        }
    }
}
