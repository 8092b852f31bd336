package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class TaskDispatcher implements TaskExecutor {

    final SessionTracker owner;
    private static final String logTag = decode("");

    private TaskDispatcher(SessionTracker owner) {
        this.owner = owner;
    }

    /**
     * Executes the given runnable once every variable referenced by the
     * specified {@code context} is loaded. Nothing is run when the variables
     * can't be determined.
     *
     * @param context Context for dispatched runnable.
     * @param runnable Runnable to dispatch.
     */
    @Override
    public void executeAsync(final ExecutionContext context, final Runnable runnable) {
        dispatchWithPolicy(context, runnable, ExitPolicy.ASYNC);
    }

    /**
     * Executes the given runnable once every variable referenced by the
     * specified {@code context} is loaded. The runnable is run right away
     * when the variables can't be determined.
     *
     * @param context Context for dispatched runnable.
     * @param runnable Runnable to dispatch.
     */
    @Override
    public void executeNow(final ExecutionContext context, final Runnable runnable) {
        dispatchWithPolicy(context, runnable, ExitPolicy.NOW);
    }

    /**
     * Dispatch runnable.
     * @param context Context from which dispatched runnable was created.
     * @param runnable Runnable to dispatch.
     * @param exitPolicy Decides whether the runnable still runs when the variables can't be determined.
     */
    private void dispatchWithPolicy(final ExecutionContext context, final Runnable runnable, final ExitPolicy exitPolicy) {
        // Contexts other than ExperimentConfig have no variables to wait for.
        if (!(context instanceof ExperimentConfig)) {
            runnable.run();
            return;
        }

        final Set<String> varNames;
        try {
            final VariableMap varMap = lookupEntry(context);
            varNames = SessionTracker.variableNames((ExperimentConfig) context, varMap);
        } catch (ConditionException ex) {
            ApptimizeLog.warningSystemWithThrowable(SessionTracker.TAG, logTag, ex);
            if (exitPolicy == ExitPolicy.NOW) {
                runnable.run();
            }
            return;
        }

        owner.trackVariables(varNames);
        final Set<String> toLoad = new HashSet<String>(varNames);
        toLoad.removeAll(owner.loadedVariables.keySet());

        if (toLoad.isEmpty()) {
            runnable.run();
            return;
        }

        final AtomicInteger varsLeft = new AtomicInteger(toLoad.size());
        for (final String var : toLoad) {
            submitLoad(var, new CountdownCallback(this, varsLeft, runnable, exitPolicy));
        }
    }

    private VariableMap lookupEntry(final ExecutionContext context) {
        return owner.variableSource.get().lookup(context.getId());
    }

    private void submitLoad(final String varName, final LoadCallback onLoad) {
        owner.executor.submit(new LoadTask(this, varName, onLoad));
    }

    TaskDispatcher(SessionTracker owner, VariableStoreAccess access) {
        this(owner);
    }

    // XORs every character with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            char mask;
            switch (index % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 20;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
