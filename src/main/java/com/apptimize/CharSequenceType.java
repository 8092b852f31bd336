/*
 * Converts a view's CharSequence property to a JSON string and back.
 */
package com.apptimize;

public class CharSequenceType implements Converter<String, CharSequence>
{
    @Override
    public String toJson(CharSequence entity)
    {
        // toString keeps only the characters, so any styling on the text is lost; null stays null.
        return entity == null ? null : entity.toString();
    }

    @Override
    public CharSequence fromJson(String value)
    {
        return value;
    }

    @Override
    public Class<String> getJsonClass()
    {
        return String.class;
    }

    @Override
    public Class<CharSequence> getEntityClass()
    {
        return CharSequence.class;
    }
}
