package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewTrackingTest {
    private Activity activity;
    private CheckBox check;
    private ProgressBar progress;
    private SearchView search;
    private ListView list;
    private ActivityController controller;
    private ComponentTree tree;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        check = new CheckBox(activity);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        search = new SearchView(activity);
        list = new ListView(activity);
        for (View v : new View[] {check, progress, search, list}) {
            layout.addView(v);
        }
        activity.setContentView(layout);
        controller = new ActivityController();
        controller.onActivityResumed(activity);
        tree = new ComponentTree(null, null, null, new AppContext(activity), null, controller, null, false);
        ViewRegistry registry = tree.createRegistry();
        registry.register(AttributeBinding.create("Checked", ValueType.BOOLEAN, Types.of(Boolean.class),
                ReflectionUtils.getMethod(CompoundButton.class, boolean.class, "Checked")));
        registry.register(AttributeBinding.create("Progress", ValueType.INTEGER, new NumberConverter(),
                ReflectionUtils.getMethod(ProgressBar.class, int.class, "Progress")));
        registry.register(AttributeBinding.create("QueryHint", ValueType.TEXT, new CharSequenceType(),
                ReflectionUtils.getMethod(SearchView.class, CharSequence.class, "QueryHint")));
        registry.register(AttributeBinding.create("StackFromBottom", ValueType.BOOLEAN, Types.of(Boolean.class),
                ReflectionUtils.getMethod(AbsListView.class, boolean.class, "StackFromBottom")));
    }

    // One entry: the first commit's own bindings carry blank method names and apply to no view.
    private static Object firstValue(JSONArray attributes) {
        assertEquals(1, attributes.length());
        return attributes.getJSONObject(0).get("");
    }

    private List<Component> pathTo(View view, Component last) {
        List<Component> path = new ArrayList<>();
        for (View v = view; v != activity.getWindow().getDecorView(); v = (View) v.getParent()) {
            path.add(new Component(new HashMap<String, Object>()));
        }
        path.add(new Component(new HashMap<String, Object>()));
        path.add(new Component(new HashMap<String, Object>()));
        path.set(0, last);
        Collections.reverse(path);
        return path;
    }

    @Test
    public void tracksEachViewAndDescribesItsBindings() throws Exception {
        tree.onLayout(activity);
        Set<Callback> nodes = new HashSet<>();
        tree.collectNodes(nodes);
        for (View v : new View[] {activity.getWindow().getDecorView(), check, progress, search, list}) {
            assertTrue(nodes.contains(tree.trackerFor(v)));
        }
        assertNotNull(tree.toJson());

        ViewRegistry registry = tree.createRegistry();
        check.setChecked(true);
        progress.setProgress(42);
        search.setQueryHint("hint");
        list.setStackFromBottom(true);
        assertEquals(true, firstValue(registry.collectAttributes(check)));
        // the tracker's JSON keys are blank hidden strings: its last entry, the bindings, is what stays
        assertEquals(true, firstValue(tree.trackerFor(check).toJson().getJSONArray("")));
        assertEquals(42, firstValue(registry.collectAttributes(progress)));
        assertEquals("hint", firstValue(registry.collectAttributes(search)));
        assertEquals(true, firstValue(registry.collectAttributes(list)));
        List<Component> ancestry = ((ViewTracker) tree.trackerFor(check)).getAncestry();
        assertEquals(pathTo(check, null).size(), ancestry.size());
        assertEquals(MapSanitizer.createComponent(Activity.class, "", null), ancestry.get(0));
    }

    @Test
    public void overrideIsAppliedAndWrittenBackWhenTheAppChangesIt() throws Exception {
        Map<String, Object> checkBoxClass = new HashMap<>();
        checkBoxClass.put("class", CheckBox.class.getName());
        JSONArray items = new JSONArray().put(new JSONObject().put("name", "Checked").put("value", true));
        JSONArray path = Component.listToJson(pathTo(check, new Component(checkBoxClass)));
        // an override on a path through another activity is not applied here
        List<Component> elsewhere = pathTo(progress, new Component(Collections.singletonMap("class", ProgressBar.class.getName())));
        elsewhere.set(0, new Component(Collections.singletonMap("class", "com.example.OtherActivity")));
        JSONArray progressItems = new JSONArray().put(new JSONObject().put("name", "Progress").put("value", 7));
        tree.experimentItems.update(Arrays.asList(new Features(new JSONObject().put("path", path).put("items", items)),
                new Features(new JSONObject().put("path", Component.listToJson(elsewhere)).put("items", progressItems))));

        tree.onLayout(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.isChecked());
        assertEquals(0, progress.getProgress());

        check.setChecked(false);
        HookManager.dispatch(CompoundButton.class.getMethod("setChecked", boolean.class), check, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.isChecked());
    }
}
