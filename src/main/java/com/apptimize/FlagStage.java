package com.apptimize;

/** A step of the matcher's pipeline; it lets every node through. */
class FlagStage extends RequestStep<ConfigNode, ConfigNode>
{
}
