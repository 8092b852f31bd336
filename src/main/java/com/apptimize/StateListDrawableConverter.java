/*
 * Converts between DrawableState and JSON for state-list drawables. toJson walks each state index
 * and writes its int state set and its drawable, encoded by DrawableCodecs, into an array under a
 * key from the strings table. fromJson reads such an array back. Entries carrying drawables are
 * rebuilt into a StateListDrawable, and the state sets of flagged entries are collected in a
 * separate list. The codec is built from the DrawableStore given to the constructor.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListDrawableConverter implements Converter<JSONObject, DrawableState> {
  private static final String tag = StateListDrawableConverter.class.getSimpleName();

  private static final String[] strings;

  static {
    String[] s = new String[]{"", "", "", "", "", "", "", "", ""};
    // Unmask the stored literals with a repeating five-value XOR key
    for (int n = 0; n < s.length; n++) {
      char[] chars = s[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 83;
            break;
          case 1:
            mask = 103;
            break;
          case 2:
            mask = 88;
            break;
          case 3:
            mask = 117;
            break;
          default:
            mask = 67;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      s[n] = new String(chars).intern();
    }
    strings = s;
  }

  /**
   * Value type for a JSON array whose elements use DrawableCodecs.ELEMENT_TYPE.
   */
  public static ValueType<JSONArray> jsonArrayConverter = new ArrayValueType(DrawableCodecs.ELEMENT_TYPE);

  private DrawableCodecs converter;

  public StateListDrawableConverter(DrawableStore drawableStore) {
    converter = DrawableCodecs.create(drawableStore);
  }

  @Override
  public JSONObject toJson(DrawableState in) {
    try {
      JSONArray arr = new JSONArray();
      try {
        // Index i pairs getStateSet(i) with getStateDrawable(i); a state set {1, 2} is written as
        // the array [1, 2].
        int count = in.getStateCount();
        for (int i = 0; i < count; ++i) {
          int[] states = in.getStateSet(i);
          Drawable drawable = in.getStateDrawable(i);
          JSONArray stateArray = new JSONArray();
          for (int val : states) {
            stateArray.put(val);
          }
          JSONObject val = new JSONObject();
          val.put(strings[8], stateArray);
          // The drawable is first turned into a description by DrawableUtils.describe, and the
          // codec encodes that description.
          val.put(strings[5], converter.encode(DrawableUtils.describe(drawable)));
          arr.put(val);
        }
      } catch (ConversionException exp) {
        // Encoding failures become a RuntimeWrapper carrying a message from the strings table.
        throw new RuntimeWrapper(strings[6]);
      }
      JSONObject result = new JSONObject();
      result.put(strings[7], arr);
      return result;
    } catch (Throwable exp) {
      // Any Throwable, including JSONException from put and the RuntimeWrapper above, leaves
      // unchanged through sneakyThrow, so toJson needs no throws clause; the throw keyword only
      // satisfies the compiler, since sneakyThrow never returns.
      throw StateListDrawableConverter.<RuntimeException>sneakyThrow(exp);
    }
  }

  @Override
  public DrawableState fromJson(JSONObject in) throws JSONException {
    // getJSONArray throws JSONException when the key is missing or does not hold an array.
    JSONArray states = in.getJSONArray(strings[4]);
    StateListDrawable drawable = new StateListDrawable();
    List<int[]> allstates = new ArrayList<int[]>();
    for (int i = 0; i < states.length(); ++i) {
      JSONObject val = states.getJSONObject(i);
      JSONArray array = val.getJSONArray(strings[1]);
      List<Object> stateValues = JsonUtils.toList(array);
      int[] stateSet = new int[stateValues.size()];
      for (int j = 0; j < stateValues.size(); ++j) {
        // Each element is cast to Number and cut to an int, so 3.7 becomes 3, and a non-number
        // element fails with ClassCastException.
        stateSet[j] = ((Number)stateValues.get(j)).intValue();
      }
      try {
        // An entry is flagged only when has on strings[2] and getBoolean on strings[3] both hold;
        // getBoolean throws JSONException if its key is missing.
        if (val.has(strings[2]) && val.getBoolean(strings[3])) {
          allstates.add(stateSet);
        } else {
          // Other entries decode their description into a Drawable with toDrawable(null) and add
          // it for their state set, in array order.
          drawable.addState(stateSet, converter.decode(val.getJSONObject(strings[0])).toDrawable(null));
        }
      } catch (ConversionException exp) {
        throw exp;
      }
    }
    // Flagged state sets travel separately in allstates, and the first argument is null.
    return new DrawableState(null, drawable, allstates);
  }

  @Override
  public Class<JSONObject> getJsonClass() {
    return JSONObject.class;
  }

  @Override
  public Class<DrawableState> getEntityClass() {
    return DrawableState.class;
  }

  // Rethrows the original exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
