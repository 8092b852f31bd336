/*
 * A value source that reads one user attribute, named by its argument, from the query.
 */
package com.apptimize;

public class AttributeSource extends ValueSource
{
    public AttributeSource(String key)
    {
        super(key);
    }

    public String getKey()
    {
        return argument;
    }

    @Override
    public Object resolve(AudienceQuery query)
    {
        Attributes attributes = query.getAttributes();
        // A missing key and a key stored with null both resolve to null.
        return attributes.contains(argument) ? attributes.get(argument) : null;
    }
}
