package com.apptimize;

/** A step of the matcher's pipeline; it lets every node through. */
class ResolverStage extends RequestStep<IdMatcher, ConfigNode>
{
    IdMatcher matcher;
}
