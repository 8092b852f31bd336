/*
 * A ConfigNode-to-ConfigNode RequestStep holding package-visible references to a ResultFilter, a
 * SetFilter and an AudienceStage.
 */
package com.apptimize;

/** The first part of the matcher's sink; it lets every node through to the assignment. */
class PassThroughStage extends RequestStep<ConfigNode, ConfigNode>
{
    ResultFilter resultFilter;
    SetFilter setFilter;
    AudienceStage audienceStage;
}
