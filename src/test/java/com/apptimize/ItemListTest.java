/*
 * Tests how an ItemList matches features to a component and orders what matches. Four Features are
 * built, each with a path from an empty root component to a child component keyed in a different
 * way, and a single item whose type names its case, so matches can be identified by type. The list
 * is then filtered against different components and lookup functions, which shows scoring order,
 * matching by class and by looked-up value, replacement of earlier paths by a later update, and
 * features without a path staying at the root.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListTest {
    @Test
    public void matchesByComponentAndSortsByScore() {
        Map<String, Object> cls = new HashMap<>();
        cls.put("class", "A");
        // clsAndIndex copies the class entry and adds one more entry holding 0.
        Map<String, Object> clsAndIndex = new HashMap<>(cls);
        clsAndIndex.put("", 0);
        Map<String, Object> byValue = new HashMap<>();
        // byValue has no class entry, only Checked set to true, so it can match only through the
        // lookup passed to copyAndFilter.
        byValue.put("Checked", true);
        Map<String, Object> other = new HashMap<>();
        other.put("class", "B");
        Component root = new Component(new HashMap<String, Object>());
        List<Features> list = new ArrayList<>();
        String[] names = {"class", "index", "value", "other"};
        Map<?, ?>[] keys = {cls, clsAndIndex, byValue, other};
        // names and keys are parallel arrays: the i-th key map becomes the child on the i-th path,
        // and the i-th name becomes the type of that feature's item.
        for (int i = 0; i < names.length; i++) {
            JSONArray path = Component.listToJson(Arrays.asList(root, new Component((Map<String, Object>) keys[i])));
            JSONArray items = new JSONArray().put(new JSONObject().put("type", names[i]));
            list.add(new Features(new JSONObject().put("path", path).put("items", items)));
        }
        ItemList items = ItemList.empty();
        items.update(list);

        // The lookup answers true for Checked and null for every other key.
        ItemList matched = items.copyAndFilter(new Component(clsAndIndex), key -> "Checked".equals(key) ? true : null);
        List<String> order = new ArrayList<>();
        for (SecondaryItem item : matched.getSecondaryItems()) {
            order.add(item.getType());
        }
        // The feature keyed by both class and the extra entry comes first in the list.
        assertEquals("index", order.get(0));
        // class, index and value all match, and other, with class B, does not.
        assertEquals(new HashSet<>(Arrays.asList("class", "index", "value")), new HashSet<>(order));
        // A lookup that answers false for every key stops byValue from matching, leaving only the
        // feature whose class is B.
        List<SecondaryItem> onlyOther = items.copyAndFilter(new Component(other), key -> false).getSecondaryItems();
        assertEquals(1, onlyOther.size());
        assertEquals("other", onlyOther.get(0).getType());

        // a later update keeps only its own paths
        items.update(list.subList(3, 4));
        assertEquals(1, items.copyAndFilter(new Component(other), key -> null).getAllItems().size());
        // The class-A paths from the first update are gone.
        assertTrue(items.copyAndFilter(new Component(cls), key -> null).isEmpty());
        items.update(Arrays.asList(new Features(new JSONObject()))); // no path: its items stay at the root
        // A feature without a path does not match a child component.
        assertTrue(items.copyAndFilter(new Component(other), key -> null).isEmpty());
        // An empty list has no first index and gives null.
        assertNull(ItemList.empty().firstIndex());
    }
}
