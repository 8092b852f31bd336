/*
 * A ValueType for JSON arrays that also keeps the type of its elements.
 */
package com.apptimize;

import org.json.JSONArray;

public class ArrayValueType extends ValueType<JSONArray>
{
    private final ValueType<?> elementType;

    public ArrayValueType(ValueType<?> elementType)
    {
        super(JSONArray.class);
        this.elementType = elementType;
    }
}
