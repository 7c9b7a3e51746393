package com.dalterex.libs.comnutils.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class JsonUtils {
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * One shared mapper; unknown properties in a reply are skipped.
     */
    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Reads a JSON array into a list of the given collection type holding elementClass items.
     */
    @SuppressWarnings("rawtypes")
    public static <T> List<T> toObjectList(ObjectMapper mapper, String json,
            Class<? extends Collection> collectionClass, Class<T> elementClass) throws IOException {
        return mapper.readValue(json,
                mapper.getTypeFactory().constructCollectionType(collectionClass, elementClass));
    }
}
