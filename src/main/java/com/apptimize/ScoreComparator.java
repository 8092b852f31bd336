/*
 * Orders tree nodes by their score in a shared map, highest score first.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class ScoreComparator implements Comparator<TreeNode>
{
    final ItemList owner;
    private final Map<TreeNode, Integer> scores;

    ScoreComparator(ItemList owner, Map<TreeNode, Integer> scores)
    {
        this.owner = owner;
        this.scores = scores;
    }

    @Override
    public int compare(TreeNode a, TreeNode b)
    {
        // The arguments are swapped to get descending order: with a=3 and b=5 the result is
        // positive, so b sorts first. Every compared node needs a score, since a missing one
        // unboxes null.
        return scores.get(b).compareTo(scores.get(a));
    }
}
