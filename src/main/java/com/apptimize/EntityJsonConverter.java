/*
 * Wraps another Converter between JSONObject and a Theme subtype. The delegate does the base
 * conversion in both directions. Then the entity itself writes to, or reads from, the part of the
 * same JSONObject that JsonHelper.extract returns.
 */
package com.apptimize;

import org.json.JSONObject;

public class EntityJsonConverter <E extends Theme>
        implements Converter<JSONObject, E> {
    private Converter<JSONObject, E> delegate;

    /**
     * Returns the raw EntityJsonConverter type. The constructor is private, so this is the only
     * way to make one.
     */
    public static <E extends Theme> EntityJsonConverter wrap(Converter<JSONObject, E> delegate) {
        return new EntityJsonConverter<E>(delegate);
    }

    private EntityJsonConverter(Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject toJson(E entity) {
        JSONObject value = delegate.toJson(entity);
        entity.writeJson(JsonHelper.extract(value));

        return value;
    }

    @Override
    public E fromJson(JSONObject value) {
        E result = delegate.fromJson(value);
        result.applyJson(JsonHelper.extract(value));

        return result;
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getEntityClass() {
        return delegate.getEntityClass();
    }
}
