package com.apptimize;

/** The kinds of attribute; each keeps its keys in the store under its own prefix. */
public enum AttributeKeys
{
    DEFAULT,
    PERSISTENT,
    DEVICE;

    public String getPrefix()
    {
        return name() + '.';
    }

    /** @return the key without this kind's prefix, or null when the key is not of this kind */
    public String getUnqualifiedKey(String qualifiedKey)
    {
        return qualifiedKey.startsWith(getPrefix()) ? qualifiedKey.substring(getPrefix().length()) : null;
    }
}
