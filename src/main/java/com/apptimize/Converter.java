/*
 * Two-way mapping between a JSON value of type J and an entity of type E, together with their
 * classes.
 */
package com.apptimize;

import org.json.JSONException;

public interface Converter<J, E>
{
    J toJson(E entity);

    E fromJson(J value) throws JSONException;

    Class<J> getJsonClass();

    Class<? extends E> getEntityClass();
}
