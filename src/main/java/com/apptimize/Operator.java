/*
 * The condition operators, with UNKNOWN as the catch-all for any name the enum does not list.
 */
package com.apptimize;

public enum Operator
{
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX,
    GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, IS_TRUE,
    IN_RANGE, IN_LIST, NOT_IN_LIST, INTERSECTS,
    AND, OR, NOT, IS_UNDEFINED, IS_DEFINED,
    IS_NULL, IS_NOT_NULL, HAS_ATTRIBUTE, LACKS_ATTRIBUTE, IS_VALID_OPERATOR, IS_INVALID_OPERATOR,
    UNKNOWN;

    public static Operator fromString(String name)
    {
        // toString is not overridden, so it is the constant name and the match is exact and
        // case-sensitive: "EQUALS" gives EQUALS, while "equals" or null give UNKNOWN; unlike
        // valueOf, nothing throws.
        for (Operator operator : values()) {
            if (operator.toString().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
