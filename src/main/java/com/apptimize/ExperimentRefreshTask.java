/*
 * Refreshes the component tree's experiment items from the experiment manager's current list, but
 * only when the tree's filter accepts that list; otherwise it logs a message and leaves the items
 * unchanged. When applyImmediately is set, an accepted refresh also posts a callback on the tree's
 * executor, so applying runs as a separate task after the update.
 */
package com.apptimize;

import java.util.List;

class ExperimentRefreshTask implements Runnable {

    private static final String logMessage = decode("");
    
    final boolean applyImmediately;
    final ComponentTree componentTree;
    
    ExperimentRefreshTask(ComponentTree componentTree, boolean applyImmediately) {
        this.componentTree = componentTree;
        this.applyImmediately = applyImmediately;
    }
    
    @Override
    public void run() {
        // The filter and the update receive the same list object, so the list that was checked is
        // the list that gets stored.
        final List experiments = componentTree.experimentManager.getExperiments();
        
        // Apply the current experiments only if the check passes
        if(componentTree.experimentFilter.shouldApply(experiments)) {
            componentTree.experimentItems.update(experiments);
            if(applyImmediately) {
                componentTree.executor.post(new ExperimentRefreshCallback(this));
            }
        } else {
            ApptimizeLog.infoSystem(ComponentTree.TAG, logMessage);
        }
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys repeat every five characters, so indices 0 and 5 share a key, and the result is
            // interned.
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
