/*
 * Identity Converter factory: both conversions return their argument unchanged and both class
 * accessors report the one class given, so values pass through in either direction as they are.
 */
package com.apptimize;

public final class Types
{
    /** The converter of a type whose view value is already its JSON value. */
    public static <T> Converter<T, T> of(final Class<T> type)
    {
        // Each call creates a new anonymous converter bound to the given class.
        return new Converter<T, T>()
        {
            @Override
            public T toJson(T entity)
            {
                return entity;
            }

            @Override
            public T fromJson(T value)
            {
                return value;
            }

            @Override
            public Class<T> getJsonClass()
            {
                return type;
            }

            @Override
            public Class<T> getEntityClass()
            {
                return type;
            }
        };
    }
}
