/*
 * A node of the tracker tree: serialized to JSON, collected with its descendants, matched against
 * items and told to update its children.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface Callback
{
    JSONObject toJson();
    void collectNodes(Set<Callback> nodes);
    ItemList getResult();
    List<Component> getAncestry();
    void updateChildren(boolean force, Set<Callback> currentNodes);
}
