/*
 * Base for pipeline steps: a ConfigSource typed by the input and output it names, e.g.
 * ResolverStage is RequestStep<IdMatcher, ConfigNode>.
 */
package com.apptimize;

public abstract class RequestStep<A, B> implements ConfigSource
{
}
