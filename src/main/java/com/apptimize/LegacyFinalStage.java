package com.apptimize;

/** The last step of the legacy pipeline: like the resolver, it lets through only the variant the rules pick. */
class LegacyFinalStage extends ResolverStage
{
}
