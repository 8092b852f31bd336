/*
 * A node of the configuration tree: it passes itself to a visitor and lists its child nodes.
 */
package com.apptimize;

import java.util.List;

public interface ConfigNode
{
    boolean accept(ConfigSource visitor);

    List<ConfigNode> getChildren();
}
