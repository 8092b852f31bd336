/*
 * Collects a name and a parameter map through chainable setters that return the subclass type,
 * then build passes the whole builder to NamedParams.
 */
package com.apptimize;

import java.util.Map;

public abstract class AbstractBuilder<T extends AbstractBuilder<T>>  extends Observer<T, NamedParams> {
    private String name;
    private Map<String, Object> params;

    public T setName(String name) { this.name = name;  return self(); }
    public T setParams(Map<String, Object> params) { this.params = params;  return self(); }

    /**
     * Static and package-private, so code in this package can read the fields without public
     * getters.
     */
    static String getName(AbstractBuilder<?> builder) { return builder.name; }
    static Map<String, Object> getParams(AbstractBuilder<?> builder) { return builder.params; }

    @Override
    public NamedParams build() {
        return new NamedParams(this);
    }
}
