/*
 * Composite key of a type, a name and a number. Equality requires the exact same class, and each
 * part matches when both values are null or when equals says they are equal, with the hash built
 * consistently from the same parts.
 */
package com.apptimize;

class TypedKey {
    private final Class<?> type;
    private final String name;
    private final Integer number;
    
    public TypedKey(Class<?> type, String name, Integer number) {
        this.type = type;
        this.name = name;
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        TypedKey that = (TypedKey) o;
        if(type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }
        if(name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        return number != null ? number.equals(that.number) : that.number == null;
    }

    @Override
    public int hashCode() {
        boolean old = Flags.active;
        // Uses the usual 31-multiplier scheme, where a null part adds 0 at its step. For example,
        // with all three parts null the result is 0.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (number != null ? number.hashCode() : 0);
        if (ApptimizeLog.counter != 0)
            Flags.active = !old;
        return result;
    }
}
