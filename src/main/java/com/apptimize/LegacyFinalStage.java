package com.apptimize;

/** The last step of the legacy pipeline; it lets every node through. */
class LegacyFinalStage extends RequestStep<ConfigNode, ConfigNode>
{
}
