/*
 * Reads JSON text into objects of a given class through one shared Gson instance. Its naming
 * strategy takes each field's key from the field's JsonField annotation, or uses the field's own
 * name when there is no annotation.
 */
package com.sytalia.utils.json;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sytalia.utils.json.annotation.JsonField;

import java.lang.reflect.Field;

/**
 * Reads JSON into the entity classes, each field named by its {@link JsonField}.
 */
public class JsonParser {

    private static final Gson gson = new GsonBuilder()
            .setFieldNamingStrategy(new FieldNamingStrategy() {
                @Override
                public String translateName(Field field) {
                    JsonField jsonField = field.getAnnotation(JsonField.class);
                    return jsonField == null ? field.getName() : jsonField.name();
                }
            })
            .create();

    public <T> T parse(String json, Class<T> type) {
        if (json == null) {
            // The fully qualified name is needed because Gson's JsonParseException is imported. A
            // null input fails here, before Gson sees it.
            throw new com.sytalia.utils.json.JsonParseException("json is null");
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new com.sytalia.utils.json.JsonParseException(e);
        }
    }
}
