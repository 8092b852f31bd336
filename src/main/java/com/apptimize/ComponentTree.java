/*
 * Sets up the shared pieces in its constructor, then roots a ViewTracker at an activity's decor
 * view on layout. Experiment changes are posted to the main thread as a refresh task, and scroll
 * changes resume the root tracker. Hooked setter calls are routed to the tracker of their view so
 * it can write back its override. As the tree's Callback root, it reports the root tracker's JSON
 * and nodes, and filters the experiment items down to the tracked activity.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The tree of view trackers: its root holds the item list of the current experiments, and it hands every
 * tracker the one registry, controller and dispatcher.
 */
public class ComponentTree implements Callback, ActivityRecorder, ChangeListener, MethodHook, ViewTreeObserver.OnScrollChangedListener
{
    static final String TAG = ComponentTree.class.getSimpleName();
    // When true, the loops of the trackers stop after their first pass.
    static boolean DEBUG = false;

    final ExperimentManager experimentManager;
    final ExperimentFilter experimentFilter = new ExperimentFilter();
    final ItemList experimentItems = ItemList.empty();
    /**
     * Bound to the main looper, so posted tasks run on the UI thread, where views may be touched.
     */
    final Handler executor = new Handler(Looper.getMainLooper());
    final ViewTreeObserver.OnScrollChangedListener scrollObserver = this;
    private final ViewRegistry registry = new ViewRegistry(this);
    private final ActivityController activityController;
    final BatchQueue batchQueue;
    final DrawableStore drawableStore;
    private final EventDispatcher eventDispatcher;
    /**
     * Weak keys keep this map from holding views alive; an entry goes away once its view is
     * collected.
     */
    private final Map<View, HookListener> trackers = new WeakHashMap<View, HookListener>();
    private Component rootComponent;
    private ValueResolver rootContext;
    private ViewTracker root;

    public ComponentTree(ClassLoader classLoader, Object componentSource, SdkCore sdkCore, AppContext appContext,
            ExperimentManager experimentManager, ActivityController activityController, BatchQueue batchQueue,
            boolean explicitEnablingRequired)
    {
        this.experimentManager = experimentManager;
        this.activityController = activityController;
        this.batchQueue = batchQueue;
        this.drawableStore = new DrawableUriCache(batchQueue);
        this.eventDispatcher = new EventDispatcher(experimentManager);
        // The bindings and hooks are registered before ActivityViewTracker is created, so they are
        // in place from the start.
        CompoundButtonBindings.registerCheckedBinding(registry);
        ProgressBarAttributes.register(registry);
        SearchViewHooks.registerQueryListener(registry);
        AbsListViewHooks.registerAbsListListener(registry);
        new ActivityViewTracker(this);
        // Posted rather than run, so the scheduler starts on the main thread after construction
        // finishes.
        executor.post(new SchedulerRunnable(this, activityController));
    }

    ViewRegistry createRegistry()
    {
        return registry;
    }

    ActivityController getActivityController()
    {
        return activityController;
    }

    EventDispatcher createEventDispatcher()
    {
        return eventDispatcher;
    }

    boolean isTracked(View view)
    {
        return !(view instanceof ViewStub);
    }

    HookListener createChild(View view, Callback parent, Integer index)
    {
        ViewTracker tracker = new ViewTracker(view, parent, index, this);
        // The tracker goes into the map before onStart, so trackerFor and afterCall can find it
        // while it starts.
        trackers.put(view, tracker);
        tracker.onStart();
        return tracker;
    }

    HookListener trackerFor(View view)
    {
        return trackers.get(view);
    }

    /** Tracks the views of the activity, from its decor view down; a later layout recollects the children. */
    @Override
    public void onLayout(Activity activity)
    {
        View decor = activity.getWindow().getDecorView();
        // If the decor view is the one the current root already tracks, the root is only resumed.
        // Otherwise the root component, a fresh override map and the root tracker are rebuilt, and
        // another scroll listener is added.
        if (root != null && root.getViewRef().get() == decor)
        {
            root.onResume();
            return;
        }
        rootComponent = MapSanitizer.createComponent(activity.getClass(), "", null);
        rootContext = new ViewContext(registry, decor, new HashMap<AttributeBinding<?, ?, ?>, Object>());
        root = (ViewTracker) createChild(decor, this, 0);
        decor.getViewTreeObserver().addOnScrollChangedListener(new ScrollChangeListener(this));
    }

    /** The experiments changed: the root list takes them, then the trackers match again. */
    @Override
    public void notifyChanged()
    {
        // Posted so the refresh runs on the main thread, whatever thread reports the change.
        executor.post(new ExperimentRefreshTask(this, true));
    }

    /** Matches the trackers again against the current items. */
    void refresh()
    {
        if (root != null)
        {
            // Does nothing before the first layout, when there is no root.
            root.onStop();
        }
    }

    @Override
    public void onScrollChanged()
    {
        if (root != null)
        {
            root.onResume();
        }
    }

    /** A hooked property setter ran: the tracker of the view writes its override back. */
    @Override
    public void afterCall(Method method, Object target, Object[] args)
    {
        // A target with no tracker, including any object that is not a view, is ignored.
        HookListener tracker = trackers.get(target);
        if (tracker == null)
        {
            return;
        }
        for (AttributeBinding<?, ?, ?> binding : registry.bindings)
        {
            // A setter can back several bindings; each one whose setter is this Method and which
            // applies to this view is passed on.
            if (method.equals(binding.getSetter()) && binding.appliesTo((View) target))
            {
                tracker.onInvoke(binding, method);
            }
        }
    }

    @Override
    public JSONObject toJson()
    {
        // Before the first layout, the tree is an empty JSON object.
        return root == null ? new JSONObject() : root.toJson();
    }

    @Override
    public void collectNodes(Set<Callback> nodes)
    {
        if (root != null)
        {
            // The root is added before its descendants; the tree itself is never added.
            nodes.add(root);
            root.collectNodes(nodes);
        }
    }

    /** The items whose path starts at the activity being tracked. */
    @Override
    public ItemList getResult()
    {
        // Filtered against the root component and view context made on the last layout.
        return experimentItems.filter(rootComponent, rootContext);
    }

    @Override
    public List<Component> getAncestry()
    {
        return new RootedComponentList(this, rootComponent);
    }

    @Override
    public void updateChildren(boolean force, Set<Callback> currentNodes)
    {
        if (root != null)
        {
            root.updateChildren(force, currentNodes);
        }
    }
}
