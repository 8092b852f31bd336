/*
 * Static accessors returning a variable's name and default value straight from its ApptimizeVar
 * fields.
 */
package com.apptimize;

class VariableFormatter
{
    static String getName(ApptimizeVar variable)
    {
        return variable.name;
    }

    static Object getValue(ApptimizeVar variable)
    {
        return variable.defaultValue;
    }
}
