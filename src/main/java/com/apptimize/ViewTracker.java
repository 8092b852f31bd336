/*
 * Tracks one Android View as a node in a tree of HookListener nodes. It holds the view weakly and
 * narrows its parent's ItemList to this view's path. The narrowed list is pushed to the children;
 * primary items are sent as events, and secondary items are kept for onPause and onInit. Attribute
 * overrides are stored per binding and written back when the view's current value differs. The
 * updating flag and pendingProperties stop re-entry from hooked setter calls. toJson builds a
 * snapshot of geometry, flags, attributes and children, which are rebuilt from the ViewGroup on
 * start and resume.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements HookListener {
    /**
     * Held weakly so the view can be collected. Methods that need the view check for null and
     * return early or return an empty value.
     */
    private final WeakReference<View> viewRef;
    private final ComponentTree nodeFactory;
    final ViewRegistry propertyRegistry;
    private final ActivityController lifecycle;
    private final EventDispatcher eventDispatcher;
    static final String className = ViewTracker.class.getSimpleName();
    /**
     * Values to force onto the view, keyed by binding. applyProperties writes them to the view,
     * and applyValues reports them in the JSON in place of the value read from the view.
     */
    Map<AttributeBinding<?, ?, ?>, Object> overrides;
    /**
     * This node's position among its parent's children, used by getViewPath. onResult changes it
     * only while the tracker is not frozen.
     */
    private Integer index;
    private Callback parent;
    /**
     * Set by onDestroy. After that, onResult keeps the old parent and index, and updateChildren
     * does nothing unless forced.
     */
    private boolean frozen = false;
    private Integer lastIndex = null;
    private List<SecondaryItem> actions = new ArrayList<SecondaryItem>();
    private List<HookListener> children;
    ItemList lastResult;
    /**
     * True while applyProperties writes overrides, so onInvoke ignores hook calls made during
     * those writes.
     */
    boolean updating = false;
    /**
     * Bindings whose onInvoke call is still running. A re-entrant call for the same binding
     * returns at once.
     */
    private Set<AttributeBinding<?, ?, ?>> pendingProperties = new HashSet<AttributeBinding<?, ?, ?>>();
    private static final String[] strings;

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 13;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 26;
                        break;
                    case 3:
                        key = 9;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * The registry, activity controller and event dispatcher all come from nodeFactory. lastResult
     * starts empty, so a first empty result leaves applyResult with nothing to do.
     */
    public ViewTracker(View view, Callback parent, Integer index, ComponentTree nodeFactory) {
        viewRef = new WeakReference<View>(view);
        this.parent = parent;
        this.index = index;
        this.overrides = new HashMap<AttributeBinding<?, ?, ?>, Object>();
        this.nodeFactory = nodeFactory;
        propertyRegistry = nodeFactory.createRegistry();
        lifecycle = nodeFactory.getActivityController();
        eventDispatcher = nodeFactory.createEventDispatcher();
        this.children = new ArrayList<HookListener>();
        lastResult = ItemList.empty();

        if (ComponentTree.DEBUG) {
            ApptimizeLog.counter++;
        }
    }

    @Override
    public void onStart() {
        // Reapplies the filtered result to the current children, then replaces the child list with
        // newly created trackers.
        onStop();
        children = collectChildren();
    }

    @Override
    public void onResult(Callback parent, Integer index) {
        if (!frozen) {
            this.parent = parent;
            this.index = index;
        }

        // The result is recomputed even when frozen, using the parent and index kept from before.
        onStop();
    }

    @Override
    public void onDestroy() {
        frozen = true;
    }

    /**
     * Returns an empty list once the view has been collected. Otherwise it passes this view's path
     * and a ViewContext over the view, the registry and the overrides to copyAndFilter on the
     * parent's current result.
     */
    private ItemList buildResult() {
        View view = viewRef.get();
        if (view == null) {
            return ItemList.empty();
        }

        Component viewPath = getViewPath(view);
        return parent.getResult().copyAndFilter(viewPath, new ViewContext(propertyRegistry, view, overrides));
    }

    @Override
    public void onStop() {
        applyResult(buildResult());
    }

    private void applyResult(ItemList result) {
        // When both the old and new results are empty, nothing is logged, no children are stopped
        // and no events are sent.
        if (lastResult.isEmpty() && result.isEmpty()) {
            return;
        }

        // The size in the message is the previous result's, because lastResult is replaced only on
        // the next line.
        Diagnostics.logUpdate(strings[4] + index + strings[5] + lastResult.getAllItems().size(), viewRef.get());

        lastResult = result;
        // Children from collectChildren get this tracker as parent, and their buildResult reads
        // parent.getResult(). So lastResult must be assigned before they are stopped.
        for (HookListener child : children) {
            child.onStop();
            if (ComponentTree.DEBUG) {
                break;
            }
        }

        for (PrimaryItem observation : lastResult.getPrimaryItems()) {
            Diagnostics.logEvent(strings[3], observation);
            eventDispatcher.dispatch(observation.getPayload());
            if (ComponentTree.DEBUG) {
                break;
            }
        }

        // Secondary items are kept for onPause and onInit, which send only those of one type each.
        actions = lastResult.getSecondaryItems();
        attachListener();
        lastIndex = result.firstIndex();
    }


    @Override
    public JSONObject toJson() {
        // JSONException is rethrown unchecked through sneakyThrow, because toJson does not declare
        // it.
        try {
            return buildJson();
        } catch (JSONException e) {
            throw ViewTracker.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Only child views that isTracked accepts get a tracker. Each one is given its ViewGroup
     * position i, so indices can skip numbers: with children 0, 1 and 2 and child 1 untracked, the
     * trackers get 0 and 2.
     */
    protected List<HookListener> collectChildren() {
        List<HookListener> result = new ArrayList<HookListener>();
        View v = viewRef.get();
        if (v == null) {
            return result;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, count = vg.getChildCount(); i < count; ++i) {
                if (nodeFactory.isTracked(vg.getChildAt(i)) || ComponentTree.DEBUG) {
                    result.add(nodeFactory.createChild(vg.getChildAt(i), this, i));
                }
                if (ComponentTree.DEBUG) {
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onResume() {
        // currentNodes is filled from the new children's subtree. Each old child then runs
        // updateChildren against it, and an old node not in that set calls clearValues, which
        // reapplies its overrides with an empty skip set.
        List<HookListener> oldChildren = children;
        children = collectChildren();

        Set<Callback> currentNodes = new HashSet<Callback>();
        collectNodes(currentNodes);
        for (HookListener old : oldChildren) {
            old.updateChildren(false, currentNodes);
            if (ComponentTree.DEBUG) {
                break;
            }
        }
    }

    @Override
    public void collectNodes(Set<Callback> currentNodes) {
        for (HookListener child : children) {
            currentNodes.add(child);
            child.collectNodes(currentNodes);
            if (ComponentTree.DEBUG) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        // beginBuild runs before the null check, so it is called even when the view is gone and an
        // empty object is returned.
        lifecycle.beginBuild();
        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        JSONObject json = buildViewJson(view);

        JSONArray props = propertyRegistry.collectAttributes(view);

        // applyValues changes each attribute entry in place, so props already holds the effective
        // values when it is put into json below.
        applyValues(view, props);

        if (props.length() == 0) {
            ApptimizeLog.verboseSystem(className, strings[6] + view.getClass().getName());
        }

        JSONArray childArray = new JSONArray();
        for (Callback child : children) {
            childArray.put(child.toJson());
            if (ComponentTree.DEBUG) {
                break;
            }
        }

        json.put(strings[8], childArray);
        json.put(strings[7], props);
        return json;
    }

    private void applyValues(View view, JSONArray props) throws JSONException {
        for (int i = 0; i < props.length(); ++i) {
            JSONObject prop = props.getJSONObject(i);
            // The binding is found by the name stored in the entry. An override for that binding
            // takes the place of the value the entry holds under strings[21]. The chosen value is
            // stored under strings[22].
            AttributeBinding<?, ?, ?> binding = propertyRegistry.findBinding(view, prop.getString(strings[23]));

            Object value;
            if (overrides.containsKey(binding)) {
                value = overrides.get(binding);
                if (ComponentTree.DEBUG) {
                    value = prop.get(strings[21]);
                }
            } else {
                value = prop.get(strings[21]);
            }
            prop.put(strings[22], value);
            if (ComponentTree.DEBUG) {
                break;
            }
        }
    }

    @Override
    public ItemList getResult() {
        return lastResult;
    }

    @Override
    public List<Component> getAncestry() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<Component>();
        }
        // Appends this view's component to the parent's ancestry, so the list runs from the root
        // down to this view. The parent must return a list that can be changed.
        List<Component> ancestry = parent.getAncestry();
        ancestry.add(getViewPath(view));
        return ancestry;
    }

    protected Component getViewPath(View view) {
        return MapSanitizer.createComponent(view.getClass(), strings[9], index);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        // Left and top are shifted by the location from ViewGeometry.getParentLocation. The
        // reported position is therefore in those coordinates, not relative to the direct parent.
        Point offset = ViewGeometry.getParentLocation(view);

        JSONObject obj = new JSONObject();

        obj.put(strings[15], view.getLeft() + offset.x);
        obj.put(strings[14], view.getClass().getName());
        obj.put(strings[19], Component.listToJson(getAncestry()));
        obj.put(strings[18], describeFlags(view));
        obj.put(strings[16], createScrollOffsetJson(view));
        obj.put(strings[11], view.getWidth());
        obj.put(strings[17], view.getTop() + offset.y);
        obj.put(strings[13], view.getHeight());
        obj.put(strings[20], ViewGeometry.getContentDescription(view));
        // Clip bounds are added only for a ViewGroup on API 18 (JELLY_BEAN_MR2) or later.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            obj.put(strings[12], ViewTreeHelper.getClipBounds((ViewGroup) view));
        }

        return obj;
    }

    private JSONObject createScrollOffsetJson(View view) throws JSONException {
        return new ScrollOffsetJson(this, view);
    }

    /**
     * Holds one flag when the view is clickable and is empty otherwise. Subclasses may override
     * this to add more flags.
     */
    protected JSONArray describeFlags(View view) {
        JSONArray flags = new JSONArray();
        if (view.isClickable()) {
            flags.put(strings[2]);
        }
        return flags;
    }

    @Override
    public void updateChildren(boolean force, Set<Callback> currentNodes) {
        // A frozen tracker skips this call unless force is true. The recursive calls below always
        // pass false, so frozen descendants are skipped as well.
        if (frozen && !force) {
            return;
        }

        if (!currentNodes.contains(this)) {
            clearValues();
        }
        for (HookListener listener : children) {
            listener.updateChildren(false, currentNodes);
            if (ComponentTree.DEBUG) {
                break;
            }
        }
    }

    private void clearValues() {
        applyProperties(Collections.<AttributeBinding>emptySet());
    }

    /**
     * Writes each override not in skip to the view, but only when reading the binding gives a
     * different value. If the read throws, changed stays true and the value is written anyway.
     * updating is set around the writes and restored in finally, so nested calls keep the outer
     * value.
     */
    private void applyProperties(final Collection<AttributeBinding> skip) {
        try {
            // beginApply runs even if the view has already been collected.
            lifecycle.beginApply();
            View view = viewRef.get();
            if (view == null) {
                return;
            }

            boolean previouslyUpdating = updating;
            updating = true;

            try {
                if (!overrides.isEmpty()) {
                    for (Map.Entry<AttributeBinding<?, ?, ?>, Object> mod : overrides.entrySet()) {
                        if (skip.contains(mod.getKey()) && !ComponentTree.DEBUG) {
                            continue;
                        }

                        boolean changed = true;
                        try {
                            changed = !JsonUtils.valuesEqual(mod.getKey().read(view), mod.getValue());
                        } catch (RuntimeWrapper e) {
                            ApptimizeLog.warningWithThrowable(className, strings[24] + mod.getKey().getName(), e);
                        } catch (JSONException e) {
                            ApptimizeLog.warningWithThrowable(className, strings[25] + mod.getKey().getName(), e);
                        }

                        if (changed) {
                            mod.getKey().write(view, mod.getValue());
                        }

                        if (ComponentTree.DEBUG) {
                            break;
                        }
                    }
                }
            } finally {
                updating = previouslyUpdating;
            }
        } catch (Throwable thrown) {
            throw ViewTracker.<RuntimeException>sneakyThrow(thrown);
        }
    }

    private void scheduleProperty(final AttributeBinding<?, ?, ?> binding) {
        // Must be called on the main thread, or it throws IllegalStateException. A binding with no
        // override, or a collected view, returns without scheduling anything.
        if (!DeviceInfo.isMainThread()) {
            throw new IllegalStateException(strings[0]);
        }

        if (!overrides.containsKey(binding)) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // The write is handed to lifecycle.runOnMain as a PropertyUpdateTask that holds this
        // tracker, the binding and the view.
        lifecycle.runOnMain(new PropertyUpdateTask(this, binding, view));
    }

    private void attachListener() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        // Registers an AttachListenerTask for the view with the activity controller after each
        // applied result.
        lifecycle.addCallback(view, new AttachListenerTask(this, view));
    }

    @Override
    public void onInvoke(AttributeBinding<?, ?, ?> binding, Method method) {
        // Returns at once while this tracker is writing overrides or is already handling the same
        // binding. This stops recursion if the hooked method is called again from scheduleProperty
        // or onStop.
        if (updating || pendingProperties.contains(binding)) {
            return;
        }
        try {
            pendingProperties.add(binding);
            if (Features.invokeTracing) {
                InvocationTracer.record(binding, method);
            }
            scheduleProperty(binding);
            onStop();
        } finally {
            pendingProperties.remove(binding);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onPause() {
        // Sends the payload of each stored secondary item whose type equals strings[10]. onInit
        // does the same for strings[1].
        for (SecondaryItem event : actions) {
            if (event.getType().equals(strings[10])) {
                eventDispatcher.dispatch(event.getPayload());
            }
            if (ComponentTree.DEBUG) {
                break;
            }
        }
    }

    @Override
    public void onInit() {
        for (SecondaryItem event : actions) {
            if (event.getType().equals(strings[1])) {
                eventDispatcher.dispatch(event.getPayload());
            }
            if (ComponentTree.DEBUG) {
                break;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
