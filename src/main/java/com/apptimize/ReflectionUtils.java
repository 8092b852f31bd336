/*
 * Looks up a bean-style property of a view class by public reflection and wraps its getter and
 * setter in an Accessor that reads and writes it on matching views. A missing method is kept as
 * null rather than failing the lookup, and the Accessor is usable only when both methods exist and
 * the view is an instance of the class.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils
{
    /** The getter ("get" or "is" + name) and setter ("set" + name) of a property of the view class. */
    public static <S, V> Accessor<S, V> getMethod(Class<S> viewClass, Class<V> valueClass, String name)
    {
        // Tries get before is, so a class with both getFoo and isFoo uses getFoo; name must
        // already be capitalised, e.g. "Text" gives getText and setText.
        Method getter = find(viewClass, "get" + name);
        if (getter == null)
        {
            getter = find(viewClass, "is" + name);
        }
        // getMethod matches parameter types exactly, so for String.class a setText(CharSequence)
        // is not found and the setter is null.
        return new Accessor<S, V>(viewClass, getter, find(viewClass, "set" + name, valueClass));
    }

    private static Method find(Class<?> owner, String name, Class<?>... parameterTypes)
    {
        try
        {
            // Only public methods, inherited ones included; protected or private ones come back
            // null.
            return owner.getMethod(name, parameterTypes);
        }
        catch (NoSuchMethodException e)
        {
            // A missing method becomes null so the caller can try the next name instead of
            // failing.
            return null;
        }
    }

    public static final class Accessor<S, V>
    {
        private final Class<S> viewClass;
        private final Method getter;
        final Method setter;

        Accessor(Class<S> viewClass, Method getter, Method setter)
        {
            this.viewClass = viewClass;
            this.getter = getter;
            this.setter = setter;
        }

        /**
         * Both methods must exist and the view must be of the class before get or set can work.
         */
        boolean appliesTo(Object view)
        {
            return getter != null && setter != null && viewClass.isInstance(view);
        }

        @SuppressWarnings("unchecked")
        V get(Object view) throws InvocationTargetException, IllegalAccessException
        {
            // The cast is unchecked at run time; a value of another type shows up as a
            // ClassCastException where the caller uses it.
            return (V) getter.invoke(view);
        }

        void set(Object view, V value) throws InvocationTargetException, IllegalAccessException
        {
            setter.invoke(view, value);
        }
    }
}
