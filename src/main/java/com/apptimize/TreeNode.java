/*
 * Versioned tree node that holds a list of Item entries, a child ItemList store and a parent
 * Component. update moves along a prefix path by index. When the index equals the prefix length,
 * it stores the list here through addEntries and records the version. Otherwise it passes the same
 * arguments to the store's insert. refresh clears the entries when the version differs, asks the
 * store to prune, and reports whether the node should be kept. ItemList reads the fields through
 * the static accessors.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class TreeNode {

    /**
     * Replaced when a newer version arrives, and appended to for an equal or older version.
     */
    private List<Item> entries;
    /**
     * Starts at 0, so a first update with a positive version replaces the empty list, while
     * version 0 appends to it.
     */
    private int version;
    private ItemList store;
    private Component parent;

    public TreeNode(Component parentRef) {
        entries = new ArrayList<>();
        store = ItemList.empty();
        parent = parentRef;
    }

    public static TreeNode create(List<Component> prefix, List<Item> list, Component parentRef, int version) {
        TreeNode node = new TreeNode(parentRef);
        // Index 0 starts the walk at the first prefix component, and an empty prefix stores the
        // list on this node directly.
        node.update(prefix, list, 0, version);
        return node;
    }

    // Replaces the entries when the version is newer, otherwise appends them.
    private void addEntries(List<Item> list, int version)
    {
        final int flag = ItemList.count;
        // The version and a description of each entry are logged through Tracker before the
        // entries change.
        Tracker.recordItem(TreeNode.names[1], version);
        for (Item entry : list) {
            Tracker.recordItem(names[0], entry.describe());
            if (flag != 0) {
                break;
            }
        }
        // Example: with version 2 stored, an update at version 3 replaces the entries with a copy
        // of the list, while version 2 or 1 appends to the existing entries.
        if (this.version < version) {
            entries = new ArrayList<Item>(list);
            if (flag == 0) {
                return;
            }
        }
        entries.addAll(list);
    }

    public void update(List<Component> prefix, List<Item> list, int index, int version) {
        if (index == prefix.size()) {
            addEntries(list, version);
            // The version is stored only after addEntries, which needs the old value for its
            // comparison.
            this.version = version;
            if(ItemList.count == 0)
            return;
        }
        // The store receives the index unchanged.
        this.store.insert(prefix, list, index, version);
    }

    /**
     * Returns true when the given version equals the stored one or when prune reports true, and in
     * that case stores the version. Example: with 3 stored, refresh(4) clears the entries and
     * returns whatever prune(4) returns.
     */
    public boolean refresh(int version) {
        final int flag = ItemList.count;
        boolean kept = false;
        if (version == this.version) {
            kept = true;
            if(flag != 0) {
                ++ApptimizeLog.counter;
            }
        }
        // Stale entries are dropped unless the version is unchanged.
        if(!kept || flag != 0) {
            if(!this.entries.isEmpty()) {
                entries = new ArrayList<>();
            }
        }
        // prune runs whatever the result above, so the store is pruned even when this node's own
        // version matches.
        if(store.prune(version)) {
            kept = true;
        }
        if (kept) {
            this.version = version;
        }
        return kept;
    }

    // Static accessors used by ItemList.
    static int getVersion(TreeNode node) {
        return node.version;
    }

    static List<Item> getEntries(TreeNode node) {
        return node.entries;
    }

    static Component getParent(TreeNode node) {
        return node.parent;
    }

    static ItemList getStore(TreeNode node) {
        return node.store;
    }

    private static final String[] names = {
        decode(""), decode("")
    };

    // Removes the XOR masking from a string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // As in the other decoders, the mask repeats every five characters.
            switch (i % 5) {
                case 0:
                    mask = 8;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
