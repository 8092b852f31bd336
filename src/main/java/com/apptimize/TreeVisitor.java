/*
 * Walks a config tree depth first: each node is passed to accept with the inner source, then each
 * child to accept with this walker, and the first false anywhere stops the whole walk.
 */
package com.apptimize;

class TreeVisitor implements ConfigSource
{
    private final ConfigSource inner;

    TreeVisitor(ConfigSource inner)
    {
        this.inner = inner;
    }

    @Override
    public boolean visitNode(ConfigNode node)
    {
        // A node the inner source rejects has its children skipped.
        if (!node.accept(inner)) {
            return false;
        }
        for (ConfigNode child : node.getChildren()) {
            if (!child.accept(this)) {
                return false;
            }
        }
        return true;
    }
}
