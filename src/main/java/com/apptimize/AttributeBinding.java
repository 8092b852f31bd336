/*
 * Pairs a property name with a converter and a reflective accessor. Reading gets the view's value
 * and converts it to JSON, and writing converts JSON back and calls the setter. Both turn
 * reflection failures into a JSONException carrying the failure's text.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;

/** A property of a view class, read and written through its accessor and converted to and from its JSON form. */
public class AttributeBinding<S, T, V>
{
    private final String name;
    private final ValueType<T> type;
    private final Converter<T, V> converter;
    private final ReflectionUtils.Accessor<S, V> accessor;

    private AttributeBinding(String name, ValueType<T> type, Converter<T, V> converter, ReflectionUtils.Accessor<S, V> accessor)
    {
        this.name = name;
        this.type = type;
        this.converter = converter;
        this.accessor = accessor;
    }

    public static <S, T, V> AttributeBinding<S, T, V> create(String name, ValueType<T> type, Converter<T, V> converter,
            ReflectionUtils.Accessor<S, V> accessor)
    {
        return new AttributeBinding<S, T, V>(name, type, converter, accessor);
    }

    public String getName()
    {
        return name;
    }

    boolean appliesTo(View view)
    {
        return accessor.appliesTo(view);
    }

    /**
     * The raw setter lets ComponentTree.afterCall match a hooked call to this binding by Method
     * equality.
     */
    Method getSetter()
    {
        return accessor.setter;
    }

    public Object read(View view) throws JSONException
    {
        try
        {
            return converter.toJson(accessor.get(view));
        }
        catch (ReflectiveOperationException e)
        {
            throw new JSONException(e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    public void write(View view, Object value) throws JSONException
    {
        try
        {
            // The cast to T is unchecked, so a value of the wrong JSON type is not rejected at
            // this line.
            accessor.set(view, converter.fromJson((T) value));
        }
        catch (ReflectiveOperationException e)
        {
            throw new JSONException(e.toString());
        }
    }
}
