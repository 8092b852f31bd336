/*
 * Hands each child of a node to the pipeline; the children's answers are ignored and the node
 * always counts as accepted.
 */
package com.apptimize;

class ChainRunner implements ConfigSource
{
    private final Pipeline pipeline;

    ChainRunner(Pipeline pipeline)
    {
        this.pipeline = pipeline;
    }

    @Override
    public boolean visitNode(ConfigNode node)
    {
        for (ConfigNode child : node.getChildren()) {
            child.accept(pipeline);
        }
        return true;
    }
}
