/*
 * A test over one attribute entry; ChainHandler asks every pipeline step to accept it.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeFilter
{
    boolean accepts(Map.Entry<String, Object> entry);
}
