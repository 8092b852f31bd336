/*
 * Builds audience-targeting condition trees from JSON, evaluates them against an AudienceQuery to
 * a three-valued Boolean (true, false, or null for undetermined), and writes them back to JSON.
 * parse picks one value source and an operator, and the operator's entry in operatorTypes fixes
 * the ValueType, which decides how the operand is read in parse, written in toJson and dispatched
 * in evaluate. Compound nodes hold child Conditions and recurse through evaluate; scalar, list,
 * set and map nodes fetch a current value from their ValueSource and compare it with the stored
 * operand; attribute leaves look keys up in the query's attributes. The string table, number
 * pattern and operator map are static state shared by every instance and filled during class
 * initialization. evaluateToSet turns an attribute-held page address into a URL, filling
 * placeholders from persistent data and appending the session number.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition
{
	/**
	 * Shape of a condition's operand, chosen only through operatorTypes; UNDEFINED covers
	 * operators absent from that map, and evaluate returns null for them.
	 */
	enum ValueType
	{
		SCALAR, LIST, SET, MAP, CONDITION_LIST, ATTRIBUTE, UNDEFINED
	}

	public static int loopGuard;
	/**
	 * An operator missing from this map cannot be evaluated: valueTypeOf falls back to UNDEFINED
	 * for it.
	 */
	private static final Map<Operator,ValueType> operatorTypes;
	static final String LOG_TAG = Condition.class.getSimpleName();
	/**
	 * Used by compareVersions to find successive numeric components; each match goes to
	 * Integer.parseInt, so a component that does not fit an int raises NumberFormatException.
	 */
	private static final Pattern numberPattern = Pattern.compile(decode(""));
	/**
	 * Holds JSON keys and log messages, addressed by fixed index throughout the class, so
	 * reordering entries changes which key or message each call uses.
	 */
	private static final String[] STRINGS = new String[90];

	static
	{
		// Runs once during class initialization, before any parse or evaluate call can read the
		// table.
		for (int index = 0; index < STRINGS.length; ++index) {
			STRINGS[index] = decode("");
		}

		operatorTypes = new HashMap<Operator, ValueType>();
		operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
		operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
		operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SCALAR);
		operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SCALAR);

		operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
		operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
		operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
		operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
		operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);

		operatorTypes.put(Operator.IN_RANGE, ValueType.MAP);

		operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
		operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);

		operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

		// These three are listed as condition lists, but evaluateCompound requires exactly one
		// child for NOT, IS_UNDEFINED and IS_DEFINED.
		operatorTypes.put(Operator.AND, ValueType.CONDITION_LIST);
		operatorTypes.put(Operator.OR, ValueType.CONDITION_LIST);
		operatorTypes.put(Operator.NOT, ValueType.CONDITION_LIST);
		operatorTypes.put(Operator.IS_UNDEFINED, ValueType.CONDITION_LIST);
		operatorTypes.put(Operator.IS_DEFINED, ValueType.CONDITION_LIST);

		//Leaf node operators.
		operatorTypes.put(Operator.IS_NULL, ValueType.ATTRIBUTE);
		operatorTypes.put(Operator.IS_NOT_NULL, ValueType.ATTRIBUTE);
		operatorTypes.put(Operator.HAS_ATTRIBUTE, ValueType.ATTRIBUTE);
		operatorTypes.put(Operator.LACKS_ATTRIBUTE, ValueType.ATTRIBUTE);
		operatorTypes.put(Operator.IS_VALID_OPERATOR, ValueType.ATTRIBUTE);
		operatorTypes.put(Operator.IS_INVALID_OPERATOR, ValueType.ATTRIBUTE);
	}

	/**
	 * Null when the JSON named no value source; value-based evaluation then returns null.
	 */
	private ValueSource provider;
	private ValueType valueType;
	private Operator operator;
	/**
	 * Runtime type follows valueType: an unmodifiable List of Conditions, List of String or
	 * Number, Set of String, Map of String to String, or a bare String or Number; null when the
	 * JSON lacked it.
	 */
	private Object value;
	private AppContext context;

	/**
	 * Private, so every instance comes from parse.
	 */
	private Condition(ValueType valueType, ValueSource provider, Operator operator, Object value, AppContext context)
	{
		this.valueType = valueType;
		this.provider = provider;
		this.operator = operator;
		this.value = value;
		this.context = context;
	}

	// Reverses the XOR encoding of the string table entries.
	private static String decode(String encoded)
	{
		// Each character is XORed with one of five masks chosen by its index modulo 5, so applying
		// the same routine twice restores the input; the result is interned, so equal entries
		// share one instance.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; ++index) {
			int mask;
			switch (index % 5) {
				case 0: mask = 90; break;
				case 1: mask = 79; break;
				case 2: mask = 125; break;
				case 3: mask = 11; break;
				default: mask = 63; break;
			}
			chars[index] = (char)(chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Keeps only conditions that evaluate to TRUE; false and null (undetermined) are both dropped,
	 * and the result set loses input order.
	 */
	public static Set<Condition> filterMatching(List<Condition> conditions, AudienceQuery query)
	{
		Set<Condition> result = new HashSet<Condition>();
		for (Condition condition : conditions) {
			Boolean conditionMatches = condition.evaluate(query);
			if (conditionMatches != null && conditionMatches) {
				result.add(condition);
			}
		}
		return result;
	}

	/**
	 * The complement of filterMatching, so it holds both false and undetermined conditions; each
	 * condition is evaluated once, inside filterMatching.
	 */
	public static Set<Condition> filterNonMatching(List<Condition> conditions, AudienceQuery query)
	{
		Set<Condition> result = new HashSet<Condition>(conditions);
		Set<Condition> matching = filterMatching(conditions, query);
		result.removeAll(matching);
		return result;
	}

	/**
	 * SneakyThrows lets the checked JSONException from the validation below escape without a
	 * throws clause.
	 */
	@SneakyThrows
	public static Condition parse(JSONObject json, AppContext context)
	{
		//Parse out the value source.
		ValueSource valueSource;

		{
			// optString with a null default yields null for an absent key; a later present key
			// would replace the source, but the validation below rejects any node naming more than
			// one.
			String constantValue = json.optString(STRINGS[39], null);
			if (constantValue != null) {
				valueSource = new ConstantSource(constantValue);
			} else {
				valueSource = null;
			}

			String numberValue = json.optString(STRINGS[35], null);
			if (numberValue != null) {
				valueSource = new NumberSource(numberValue);
			}

			String booleanValue = json.optString(STRINGS[28], null);
			if (booleanValue != null) {
				valueSource = new BooleanSource(booleanValue);
			}

			String contextValue = json.optString(STRINGS[27], null);
			if (contextValue != null) {
				valueSource = new ContextSource(contextValue, context);
			}

			String attributeValue = json.optString(STRINGS[25], null);
			if (attributeValue != null) {
				valueSource = new AttributeSource(attributeValue);
			}
		}

		//Operations.
		Operator operator;
		ValueType valueType;
		Object value;

		{
			// Without a default optString yields an empty string for a missing key; whatever
			// operator that parses to, one absent from operatorTypes leads to UNDEFINED and the
			// generic branch below.
			String operatorString = json.optString(STRINGS[26]);
			operator = parseOperator(operatorString);
			valueType = valueTypeOf(operator);

			if (valueType == ValueType.CONDITION_LIST) {
				JSONArray jsonConditions = json.optJSONArray(STRINGS[36]);
				if (jsonConditions != null) {
					List<Condition> conditions = new ArrayList<Condition>();
					// A child that fails to parse is kept as a null placeholder, so positions stay
					// aligned; evaluateCompound treats such a child as undetermined.
					for (int index = 0; index != jsonConditions.length(); ++index) {
						try {
							conditions.add(Condition.parse(jsonConditions.getJSONObject(index), context));
						} catch (Exception ex) {
							conditions.add(null);
						}
					}
					value = Collections.unmodifiableList(conditions);
				} else {
					value = null;
				}
			} else if (valueType == ValueType.LIST) {
				JSONArray jsonValues = json.optJSONArray(STRINGS[30]);
				if (jsonValues != null) {
					List<Object> values = new ArrayList<Object>();
					// Elements other than String or Number become null; evaluateList then yields
					// null unless some element matches.
					for (int index = 0; index != jsonValues.length(); ++index) {
						if (jsonValues.isNull(index)) {
							values.add(null);
						} else {
							Object obj = jsonValues.get(index);
							if (obj instanceof String || obj instanceof Number) {
								values.add(jsonValues.get(index));
							} else {
								values.add(null);
							}
						}
					}
					value = Collections.unmodifiableList(values);
				} else {
					value = null;
				}
			} else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
				JSONArray jsonValueIds = json.optJSONArray(STRINGS[38]);
				if (jsonValueIds != null) {
					Set<String> valueIds = new HashSet<String>();
					for (int index = 0; index != jsonValueIds.length(); ++index) {
						if (jsonValueIds.isNull(index)) {
							valueIds.add(null);
						} else {
							Object obj = jsonValueIds.get(index);
							if (obj instanceof String) {
								valueIds.add((String)jsonValueIds.get(index));
							} else if (obj instanceof Integer) {
								valueIds.add(jsonValueIds.get(index).toString());
							} else if (obj instanceof Number) {
								valueIds.add(jsonValueIds.get(index).toString());
							} else {
								valueIds.add(null);
							}
						}
					}
					value = Collections.unmodifiableSet(valueIds);
				} else {
					value = null;
				}
			} else if (valueType == ValueType.MAP && operator == Operator.IN_RANGE) {
				JSONObject jsonRange = json.optJSONObject(STRINGS[29]);

				if (jsonRange != null) {
					// The JSON object is turned into a plain map and then into a map of strings
					// before being frozen.
					value = Collections.unmodifiableMap(Arguments.toMap(JsonUtils.toMap(jsonRange), String.class));
				} else {
					value = null;
				}
			} else if (valueType == ValueType.SCALAR
			        || valueType == ValueType.ATTRIBUTE) {
				Object rawValue;
				if (!(json.isNull(STRINGS[37]))) {
					rawValue = json.get(STRINGS[31]);

					// Only String or Number operands are kept; booleans, arrays and objects become
					// null.
					if (rawValue instanceof String || rawValue instanceof Number) {
						value = rawValue;
					} else {
						value = null;
					}

				} else {
					value = null;
				}

			} else {
				// Unknown operators keep whatever raw operand is present, after logging at debug
				// level.
				ApptimizeLog.debug(LOG_TAG, STRINGS[32]);
				value = json.opt(STRINGS[34]);
			}
		}

		//Validation:
		if (Arguments.countNonNull(
			json.optString(STRINGS[39], null),
			json.optString(STRINGS[35], null),
			json.optString(STRINGS[27], null),
			json.optString(STRINGS[28], null),
			json.optString(STRINGS[25], null)
			) > 1)
		{
			// Runs after the operand is parsed, so a node naming two value sources is rejected
			// whole; inside a compound parent the catch at the child loop turns it into a null
			// child.
			throw new JSONException(STRINGS[33]);
		}
		return new Condition(valueType, valueSource, operator, value, context);
	}

	/**
	 * The provider writes its own key, the operator is written by name, and the operand is written
	 * in the form matching valueType; a null operand leaves only source and operator.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		if (provider != null) {
			provider.writeJson(json);
		}
		json.put(STRINGS[57], operatorName(operator));
		if (value == null) return json;

		if (valueType == ValueType.CONDITION_LIST) {
			List<Condition> conditionList = (List<Condition>)value;
			JSONArray conditions = new JSONArray();
			for (Condition condition : conditionList) {
				if (condition == null) {
					// JSON null keeps the child's position so the array mirrors the null
					// placeholders parse creates.
					conditions.put(JSONObject.NULL);
				} else {
					conditions.put(condition.toJson());
				}
			}
			json.put(STRINGS[54], conditions);
		} else if (valueType == ValueType.LIST) {
			List<Object> values = (List<Object>)value;
			JSONArray jsonValues = new JSONArray();
			for (Object obj : values) {
				jsonValues.put(obj);
			}
			json.put(STRINGS[53], jsonValues);
		} else if (valueType == ValueType.SET) {
			Set<Object> valueIds = (Set<Object>)value;
			JSONArray jsonValueIds = new JSONArray();
			for (Object id : valueIds) {
				jsonValueIds.put(id);
			}
			json.put(STRINGS[56], jsonValueIds);
		} else if (valueType == ValueType.MAP
		        && operator == Operator.IN_RANGE) {
			Map<String, String> range = (Map<String, String>)value;
			json.put(STRINGS[58], new JSONObject(range));
		} else {
			// Scalar, attribute and undefined operands are written as is.
			json.put(STRINGS[55], value);
		}
		return json;
	}

	/**
	 * Only scalar and list conditions qualify; the result adds the currently resolved value under
	 * an extra key, and resolving may clear the provider when it yields null.
	 */
	public JSONObject toJsonWithKey(AudienceQuery query)
	{
		if (valueType != ValueType.SCALAR && valueType != ValueType.LIST) {
			return null;
		}
		JSONObject json = this.toJson();
		json.put(STRINGS[0], resolveValue(query));
		return json;
	}

	/**
	 * Keeps input order; each element must be non-null.
	 */
	public static JSONArray toJsonArray(List<Condition> conditions)
	{
		JSONArray result = new JSONArray();
		for (Condition condition : conditions) {
			result.put(condition.toJson());
		}
		return result;
	}

	/**
	 * Conditions for which toJsonWithKey returns null (compound, set, map, attribute and
	 * undefined) are left out.
	 */
	public static JSONArray toJsonArrayFor(Collection<Condition> conditions, AudienceQuery query)
	{
		JSONArray result = new JSONArray();
		for (Condition condition : conditions) {
			JSONObject jChildCondition =  condition.toJsonWithKey(query);
			if (jChildCondition != null) {
				result.put(jChildCondition);
			}
		}
		return result;
	}

	/**
	 * Returns TRUE, FALSE, or null when the result cannot be determined; callers such as
	 * filterMatching treat null as not matching.
	 */
	public Boolean evaluate(AudienceQuery query)
	{
		//Nothing to resolve for an undefined value type.
		if (valueType == ValueType.UNDEFINED) {
			ApptimizeLog.debug(LOG_TAG, STRINGS[63]);
			return null;
		}

		//Value-based types resolve the current value from the value source; a missing value source
		//resolves to null.
		if (valueType == ValueType.SCALAR
		 || valueType == ValueType.LIST
		 || valueType == ValueType.MAP
		 || valueType == ValueType.SET) {
			if (provider == null) {
				ApptimizeLog.info(LOG_TAG, STRINGS[64]);
				return null;
			}
			// Computed before resolving; scalar and list comparisons use it to choose between
			// case-insensitive equality and version comparison for strings.
			boolean exists = provider.matchesQuery(query);
			Object value = resolveValue(query);
			// A missing current value makes every value-based type undetermined before any
			// type-specific check.
			if (value == null) {
				return null;
			}
			if (valueType == ValueType.SCALAR) {
				return evaluateValue(value, exists);
			}
			else if (valueType == ValueType.LIST) {
				return evaluateList(value, exists);
			}
			else if (valueType == ValueType.SET) {
				return evaluateSetIntersection(value);
			}
			else {
				return evaluateMapMatch(value);
			}
		}

		//For compound types: lists of sub-conditions.
		if (valueType == ValueType.CONDITION_LIST) {
			return evaluateCompound(query);
		}

		// For leaves, evaluate attribute-level audiences
		if (valueType == ValueType.ATTRIBUTE) {
			// Attribute leaves ignore the provider and read the query's attributes directly.
			return evaluateLeaf(query.getAttributes());
		}

		ApptimizeLog.error(LOG_TAG, STRINGS[65] + valueType);
		return null;
	}

	private Boolean evaluateValue(Object currentValue, boolean matchesQuery)
	{
		// Only reachable from the SCALAR branch of evaluate; the guard catches calls from
		// elsewhere.
		if (valueType != ValueType.SCALAR) throw new IllegalStateException();

		if (currentValue == null) {
			ApptimizeLog.debug(LOG_TAG, STRINGS[66]);
			return null;
		}
		return compareValues(currentValue, operator, value, matchesQuery);
	}

	/**
	 * Coerces one side to a number when the other is numeric: current 3 with operand "2.5" becomes
	 * 3 against 2.5, so GREATER_THAN gives delta 0.5 > 1e-8, true; operand "abc" stays a string
	 * and the Number branch returns null.
	 */
	private static Boolean compareValues(Object currentValue, Operator operator, Object matchValue, boolean matchesQuery)
	{
		if (currentValue == null) return null;

		//Try to parse string values if we are supposed to be doing numeric comparisions.
		if (currentValue instanceof Number && matchValue instanceof String) {
			try {
				matchValue = Double.valueOf((String)matchValue);
			} catch (NumberFormatException nfe) {
				//Leave as string.
			}
		}
		if (currentValue instanceof String && matchValue instanceof Number) {
			try {
				currentValue = Double.valueOf((String)currentValue);
			} catch (NumberFormatException nfe) {
				//Leave as string.
			}
		}

		if (currentValue instanceof String) {
			if (matchValue == null) {
				ApptimizeLog.warning(LOG_TAG, STRINGS[15]);
				return null;
			}
			if (!(matchValue instanceof String)) {
				ApptimizeLog.warning(LOG_TAG, STRINGS[18] + matchValue + STRINGS[17] + matchValue.getClass() + STRINGS[12]);
				return null;
			}
			return compareStrings((String) currentValue, operator, (String) matchValue, matchesQuery);
		}

		if (currentValue instanceof Number) {
			if (matchValue == null) {
				ApptimizeLog.warning(LOG_TAG, STRINGS[9]);
				return null;
			}
			if (!(matchValue instanceof Number)) {
				ApptimizeLog.warning(LOG_TAG, STRINGS[10] + matchValue + STRINGS[8] + matchValue.getClass() + STRINGS[11]);
				return null;
			}
			return compareDoubles(((Number) currentValue).doubleValue(), operator, ((Number) matchValue).doubleValue());
		}

		// IS_TRUE with no operand returns the boolean itself; any other operator with a null
		// operand falls to the next block and returns null.
		if (currentValue instanceof Boolean && matchValue == null) {
			if (operator == Operator.IS_TRUE) {
				return (Boolean)currentValue;
			}
		}

		//Handle custom conversions from boolean values to strings.
		if (currentValue instanceof Boolean) {
			if (!(matchValue instanceof String)) return null; //Some kind of error, not matching.
			// Only two table strings map to true and false; any other string makes the comparison
			// undetermined.
			if (matchValue.equals(STRINGS[13])) {
				matchValue = true;
			} else if (matchValue.equals(STRINGS[16])) {
				matchValue = false;
			} else {
				ApptimizeLog.warning(LOG_TAG, STRINGS[14] + matchValue);
				return null;
			}
			return compareBooleans((Boolean)currentValue, operator, (Boolean)matchValue);
		}

		//Other value types are not compared.
		return null;
	}

	/**
	 * Regex operators are checked first and ignore matchesQuery; without matchesQuery only
	 * case-insensitive equality and inequality resolve, and with it every operator goes through
	 * compareVersions.
	 */
	private static Boolean compareStrings(String currentValue, Operator operator, String matchValue, boolean matchesQuery)
	{
		ApptimizeLog.verboseSystem(LOG_TAG, STRINGS[4] + operatorName(operator) + STRINGS[2] + currentValue + STRINGS[3] + matchValue);

		//Handle regex.
		if (operator == Operator.MATCHES_REGEX) {
			return matchesRegex(currentValue, matchValue);
		}

		if (operator == Operator.NOT_MATCHES_REGEX) {
			final Boolean result = matchesRegex(currentValue, matchValue);
			return result == null ? null : !result;
		}

		if (operator == Operator.EQUALS && !matchesQuery) {
			// When the query does not match, equals/not equals compare case-insensitively.
			return currentValue.toLowerCase().equals(matchValue.toLowerCase());
		}

		if (operator == Operator.NOT_EQUALS) {
			if (!matchesQuery) {
				return !currentValue.toLowerCase().equals(matchValue.toLowerCase());
			}
		}

		// Ordering operators cannot be decided on an unmatched query.
		if (!matchesQuery) {
			return null;
		}

		try {
			if (operator == Operator.EQUALS) {
				// A side with fewer components is padded with zeros, so components [1,2,0] and
				// [1,2] compare equal.
				return compareVersions(currentValue, matchValue) == 0;
			} else if (operator == Operator.NOT_EQUALS) {
				return compareVersions(currentValue, matchValue) != 0;
			} else if (operator == Operator.GREATER_THAN) {
				return compareVersions(currentValue, matchValue) > 0;
			} else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
				return compareVersions(currentValue, matchValue) >= 0;
			} else if (operator == Operator.LESS_THAN) {
				return compareVersions(currentValue, matchValue) < 0;
			} else if (operator == Operator.LESS_THAN_OR_EQUAL) {
				return compareVersions(currentValue, matchValue) <= 0;
			} else {
				//We don't know an operator which maps to this ValueType.
				return null;
			}
		} catch (NumberFormatException nfe) {
			// Raised when a numeric component overflows int; logged and treated as undetermined.
			ApptimizeLog.errorWithThrowable(LOG_TAG, STRINGS[1], nfe);
		}

		return null;
	}

	private static Boolean compareBooleans(boolean currentValue, Operator operator, boolean matchValue)
	{
		ApptimizeLog.verboseSystem(LOG_TAG, STRINGS[23] + operatorName(operator) + STRINGS[22] + currentValue + STRINGS[21] + matchValue);

		// Booleans only support EQUALS; any other operator is undetermined.
		if (operator != Operator.EQUALS) {
			ApptimizeLog.warning(LOG_TAG, STRINGS[24] + operator);
			return null;
		}
		return currentValue == matchValue;
	}

	private static Boolean compareDoubles(double currentValue, Operator operator, double matchValue)
	{
		ApptimizeLog.verboseSystem(LOG_TAG, STRINGS[61] + operatorName(operator) + STRINGS[60] + currentValue + STRINGS[62] + matchValue);
		// With delta 5e-9, EQUALS is true, GREATER_THAN false and GREATER_THAN_OR_EQUAL true, so
		// tiny rounding differences count as equal.
		final double epsilon = 1e-8; //precision for double comparison.
		final double delta = currentValue - matchValue;
		if (operator == Operator.EQUALS) return Math.abs(delta) < epsilon;
		if (operator == Operator.NOT_EQUALS) return Math.abs(delta) > epsilon;
		if (operator == Operator.GREATER_THAN) return delta > epsilon;
		if (operator == Operator.GREATER_THAN_OR_EQUAL) return delta > -epsilon;
		if (operator == Operator.LESS_THAN) return delta < -epsilon;
		if (operator == Operator.LESS_THAN_OR_EQUAL) return delta < epsilon;
		return null;
	}

	private static Boolean matchesRegex(String currentValue, String matchValue)
	{
		try {
			// The whole string must match (matches, not find), case-insensitively; the pattern is
			// compiled on every call, and an invalid one yields null, which NOT_MATCHES_REGEX also
			// passes through as null.
			return Pattern.compile(matchValue, Pattern.CASE_INSENSITIVE).matcher(currentValue).matches();
		} catch (PatternSyntaxException pse) {
			ApptimizeLog.errorSystem(LOG_TAG, STRINGS[40] + matchValue);
			return null;
		}
	}

	/**
	 * Works only for AttributeSource providers; a missing or null attribute value throws
	 * ConditionException through SneakyThrows rather than returning null.
	 */
	@SneakyThrows
	private String lookupString(AudienceQuery query)
	{
		if (!(this.provider instanceof AttributeSource)) return null;

		AttributeSource src = (AttributeSource)this.provider;
		String key = src.getKey();

		String value = null;

		if (key != null) {
			value = (String)query.getAttributes().asMap().get(key);
		}

		if (value == null) {
			throw new ConditionException(STRINGS[44]);
		}
		return buildPageUrl(value, query.getPersistentData(), query.getSessionNumber());
	}

	/**
	 * Returns null when a placeholder has no persistent-data value; a malformed result escapes as
	 * MalformedURLException through SneakyThrows.
	 */
	@SneakyThrows
	public static String buildPageUrl(String pageUrl, Map<String, Object> persistentData, int sessionNumber)
	{
		String url = substitutePlaceholders(pageUrl, persistentData);
		if (url == null) return null;
		URL finalUrl;
		finalUrl = appendQueryParam(new URL(url), STRINGS[41], Integer.toString(sessionNumber));
		return finalUrl.toString();
	}

	/**
	 * Group 1 of each match names a persistentData key whose value is URL-encoded into place; any
	 * missing key makes the whole result null.
	 */
	@SneakyThrows
	static String substitutePlaceholders(String originalUrl, Map<String, Object> persistentData)
	{
		String url = originalUrl;
		Pattern pattern = Pattern.compile(STRINGS[49]);
		Matcher matcher = pattern.matcher(url);
		while (matcher.find()) {
			String placeholderVariableName = matcher.group(1);
			Object placeholderValue = persistentData.get(placeholderVariableName);
			if (placeholderValue == null) {
				return null;
			}
			String replacement = URLEncoder.encode(placeholderValue.toString(), STRINGS[50]);
			// The search resumes after the inserted text, so a replacement that itself looks like
			// a placeholder is not expanded again; a match at 10 with a 5-character replacement
			// resumes at 15.
			int nextStart = matcher.start(0) + replacement.length();
			url = matcher.replaceFirst(replacement);
			// replaceFirst returns a new string, so the matcher is rebuilt over it before
			// narrowing the region.
			matcher = pattern.matcher(url);
			matcher.region(nextStart, url.length());
		}
		return url;
	}

	/**
	 * Key and value are URL-encoded with the table's charset name and appended to the full URL
	 * text, which is parsed again, so the result must still form a valid URL.
	 */
	@SneakyThrows
	static URL appendQueryParam(URL url, String key, String value)
	{
		String queryString = url.getQuery();
		if (queryString == null || queryString.length() == 0) {
			queryString = "";
		} else {
			queryString = "";
		}
		queryString += URLEncoder.encode(key.toString(), STRINGS[52]) + "" + URLEncoder.encode(value.toString(), STRINGS[51]);
		return new URL(url.toString() + queryString);
	}

	/**
	 * Yields an empty set for a null or empty address and a one-element set otherwise; a missing
	 * attribute throws from lookupString instead.
	 */
	public Set<String> evaluateToSet(AudienceQuery query)
	{
		Set<String> results = new HashSet<String>();
		String currentValue = lookupString(query);
		if (currentValue == null || "".compareTo(currentValue) == 0) return results;
		results.add(currentValue);
		return results;
	}

	// Compares the numeric components of two version strings in order.
	static int compareVersions(String leftVersion, String rightVersion) {
		Matcher leftNumberMatcher = numberPattern.matcher(leftVersion);
		Matcher rightNumberMatcher = numberPattern.matcher(rightVersion);
		boolean areLeftNumbersLeft = true;
		boolean areRightNumbersLeft = true;

		while (areLeftNumbersLeft || areRightNumbersLeft) {
			int leftInt = 0;
			int rightInt = 0;
			areLeftNumbersLeft = leftNumberMatcher.find();
			if (areLeftNumbersLeft) {
				leftInt = Integer.parseInt(leftNumberMatcher.group());
			}
			areRightNumbersLeft = rightNumberMatcher.find();
			if (areRightNumbersLeft) {
				rightInt = Integer.parseInt(rightNumberMatcher.group());
			}
			if (leftInt < rightInt) return -1;
			if (leftInt > rightInt) return 1;
		}
		return 0;
	}

	/**
	 * Plain equals is tried first, then compareValues with EQUALS, so current 5 against list
	 * element "5" matches through coercion to 5.0; a null element leaves the result null unless a
	 * later element matches.
	 */
	private Boolean evaluateList(Object currentValue, boolean matchesQuery)
	{
		if (valueType != ValueType.LIST) throw new IllegalStateException();
		if (value == null) return null;
		List<Object> condValue = (List<Object>)value;

		if (currentValue == null) {
			ApptimizeLog.debug(LOG_TAG, STRINGS[83]);
			return null;
		}

		ApptimizeLog.verboseSystem(LOG_TAG, STRINGS[84] + operatorName(operator) + STRINGS[80] + currentValue + STRINGS[82] + condValue);

		Boolean myResult = false;
		for (Object listVal : condValue) {
			if (listVal == null) {
				myResult = null;
				ApptimizeLog.verboseSystem(LOG_TAG, STRINGS[85] + currentValue + STRINGS[78]);
				continue;
			}

			if (currentValue.equals(listVal)) {
				myResult = true;
				ApptimizeLog.verboseSystem(LOG_TAG, STRINGS[81] + currentValue + STRINGS[79] + listVal);
				break;
			}
			Boolean thisResult = compareValues(currentValue, Operator.EQUALS, listVal, matchesQuery);
			if (thisResult == null) {
				myResult = null;
			} else if (thisResult) {
				myResult = true;
				break;
			}
		}

		//Invert the result if necessary.
		if (myResult == null) return null;
		else if (operator == Operator.NOT_IN_LIST) return !myResult;
		else if (operator == Operator.IN_LIST) return myResult;
		//Unsupported operator.
		return null;
	}

	/**
	 * TRUE when the current set shares at least one element with the operand; since parse stores
	 * ids as strings, the current set must hold equal strings, and an empty operand always gives
	 * FALSE.
	 */
	private Boolean evaluateSetIntersection(Object currentValue)
	{
		if (valueType != ValueType.SET) throw new IllegalStateException();
		if (this.value == null) return null;
		Set<Object> condValue = (Set<Object>)this.value;

		if (currentValue == null) {
			ApptimizeLog.debug(LOG_TAG, STRINGS[72]);
			return null;
		}

		ApptimizeLog.verboseSystem(LOG_TAG, STRINGS[74] + operatorName(operator) + STRINGS[73] + currentValue + STRINGS[75] + condValue);

		Set<Object> currentValueSet = (Set<Object>)currentValue;
		Set<Object> intersection = new HashSet<Object>(condValue);
		intersection.retainAll(currentValueSet);
		return new Boolean(!intersection.isEmpty());
	}

	/**
	 * The current value must be a list of range maps; the first range that compares at or above
	 * the operand gives TRUE, and an empty list gives FALSE.
	 */
	private Boolean evaluateMapMatch(Object currentValue)
	{
		if (valueType != ValueType.MAP) throw new IllegalStateException();

		if (operator != Operator.IN_RANGE) {
			ApptimizeLog.info(LOG_TAG, STRINGS[70] + operator);
			return null;
		}

		if (this.value == null) return null;
		Map<String, String> condValue = (Map<String, String>)this.value;
		List<Map<String, String>> attValue = (List<Map<String, String>>)currentValue;

		if (currentValue == null) {
			ApptimizeLog.debug(LOG_TAG, STRINGS[71]);
			return null;
		}

		ApptimizeLog.verboseSystem(LOG_TAG, STRINGS[69] + operatorName(operator) + STRINGS[68] + currentValue + STRINGS[67] + condValue);

		SortedValue condSorted = new SortedValue(condValue);

		for (Map<String, String> currentRange : attValue) {
			SortedValue attSorted = new SortedValue(currentRange);
			int result = condSorted.compare(attSorted, new DefaultComparator());

			if (result >= 0) {
				return true;
			}

		}
		return false;
	}

	/**
	 * An empty child list is an error and undetermined; null children count as undetermined.
	 */
	private Boolean evaluateCompound(AudienceQuery query)
	{
		if (valueType != ValueType.CONDITION_LIST) throw new IllegalStateException();
		if (value == null) return null;
		List<Condition> conditions = (List<Condition>)value;

		if (conditions.size() < 1) {
			ApptimizeLog.error(LOG_TAG, STRINGS[87]);
			return null;
		}

		// A FALSE child ends the loop even after an earlier null, so [null, false] gives FALSE
		// while [true, null] gives null.
		if (operator == Operator.AND) {
			//This result spec should be treated as AND.
			Boolean result = true;
			for (Condition condition : conditions) {
				if (condition == null) {
					result = null; //treat as undef.
					continue;
				}
				Boolean evaluation = condition.evaluate(query);
				if (evaluation == null) {
					result = null;
					continue;
				}
				if (!evaluation) {
					result = false;
					break;
				}
			}
			return result;
		}

		else if (operator == Operator.OR) {
			//This result spec should be treated as OR.
			Boolean result = false;
			for (Condition condition : conditions) {
				if (condition == null) {
					result = null; //treat as undef.
					continue;
				}
				Boolean evaluation = condition.evaluate(query);
				if (evaluation == null) {
					result = null;
					continue;
				}
				if (evaluation) {
					result = true;
					break;
				}
			}
			return result;
		}

		else if (operator == Operator.NOT) {
			//'Not' operator.
			if (conditions.size() != 1) {
				ApptimizeLog.error(LOG_TAG, STRINGS[86]);
				return null;
			}
			Condition condition = conditions.get(0);
			if (condition == null) return null;
			Boolean evaluation = condition.evaluate(query);
			if (evaluation == null) return null;
			return !evaluation;
		}
		else if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
			if (conditions.size() != 1) {
				//Invalid structure.
				ApptimizeLog.error(LOG_TAG, STRINGS[89] + operatorName(operator) + STRINGS[88]);
				return null;
			}
			Condition condition = conditions.get(0);
			if (condition == null) return operator == Operator.IS_UNDEFINED;
			Boolean evaluation = condition.evaluate(query);
			if (evaluation == null) return operator == Operator.IS_UNDEFINED;
			return operator != Operator.IS_UNDEFINED;
		}

		return null;
	}

	/**
	 * A string operand is an attribute key, or for the operator-validity checks an operator name;
	 * without one, the negative-sense operators resolve TRUE and their counterparts FALSE.
	 */
	private Boolean evaluateLeaf(Attributes attrs)
	{
		if (value != null && value instanceof String)
		{
			if (operator == Operator.IS_NULL)
			{
				return lookupValue((String)value, attrs) == null;
			}
			else if (operator == Operator.IS_NOT_NULL)
			{
				return lookupValue((String)value, attrs) != null;
			}
			else if (operator == Operator.HAS_ATTRIBUTE)
			{
				return checkExists((String)value, attrs);
			}
			else if (operator == Operator.LACKS_ATTRIBUTE)
			{
				return !checkExists((String)value, attrs);
			}
			else if (operator == Operator.IS_VALID_OPERATOR)
			{
				return parseOperator((String)value) != Operator.UNKNOWN;
			}
			else if (operator == Operator.IS_INVALID_OPERATOR)
			{
				return parseOperator((String)value) == Operator.UNKNOWN;
			}
			else
			{
				ApptimizeLog.warning(LOG_TAG, STRINGS[20] + operatorName(operator));
			}
			return null;
		}
		// Without a string value, only the operators below resolve.
		else
		{
			if (operator == Operator.IS_NULL || operator == Operator.LACKS_ATTRIBUTE || operator == Operator.IS_INVALID_OPERATOR)
			{
				// Evaluate it to a positive result
				return Boolean.TRUE;
			}
			else if (operator == Operator.IS_NOT_NULL || operator == Operator.HAS_ATTRIBUTE ||
					operator == Operator.IS_VALID_OPERATOR)
			{
				// Evaluate it to a negative result
				return Boolean.FALSE;
			}
			else
			{
				ApptimizeLog.warning(LOG_TAG, STRINGS[19] + operatorName(operator));
			}
			return null;
		}
	}

	/**
	 * The provider is told to clear whenever it resolves to null.
	 */
	private Object resolveValue(AudienceQuery query)
	{
		if (valueType != ValueType.SCALAR
		 && valueType != ValueType.LIST
		 && valueType != ValueType.MAP
		 && valueType != ValueType.SET) throw new IllegalStateException(STRINGS[59]);
		if (provider == null) return null;
		Object currentValue = provider.resolve(query);
		if (currentValue == null) {
			provider.clear();
		}
		return currentValue;
	}

	/**
	 * Returns null for a missing key, a key mapped to null, or a RuntimeException from the lookup,
	 * each logged differently, so IS_NULL is TRUE in all three cases.
	 */
	private static Object lookupValue(String key, Attributes attrs)
	{
		if (!checkExists(key, attrs)) return null;
		try {
			Object rVal = attrs.get(key);
			if(rVal == null) {ApptimizeLog.error(LOG_TAG, STRINGS[5] + key); }
			return rVal;
		} catch (RuntimeException exc) {
			ApptimizeLog.errorWithThrowable(LOG_TAG, STRINGS[7] + key , exc);ApptimizeLog.error(LOG_TAG, STRINGS[6] + key);
		}
		return null;
	}

	/**
	 * Every miss is logged as an error, including expected misses checked by HAS_ATTRIBUTE and
	 * LACKS_ATTRIBUTE.
	 */
	private static boolean checkExists(String key, Attributes attrs)
	{
		boolean containsKey = attrs.contains(key);
		if (!containsKey) {
			ApptimizeLog.error(LOG_TAG, STRINGS[43] + key + STRINGS[42]);
		}

		return containsKey;
	}


	/**
	 * UNKNOWN is only warned about; its name is still returned.
	 */
	static String operatorName(Operator input)
	{
		if (input == Operator.UNKNOWN) {
			ApptimizeLog.warning(LOG_TAG, STRINGS[76] + input + STRINGS[77]);
		}
		return input.toString();
	}

	/**
	 * Operators missing from operatorTypes map to UNDEFINED after a warning.
	 */
	static ValueType valueTypeOf(Operator operator)
	{
		if (operatorTypes.containsKey(operator)) {
			return operatorTypes.get(operator);
		}
		ApptimizeLog.warning(LOG_TAG, STRINGS[46] + operator + STRINGS[45]);
		return ValueType.UNDEFINED;
	}
	/**
	 * Delegates to Operator.fromString and logs when the result is UNKNOWN, which
	 * IS_VALID_OPERATOR and IS_INVALID_OPERATOR test for.
	 */
	static Operator parseOperator(String operatorName)
	{
		Operator opType = Operator.fromString(operatorName);
		if (opType == Operator.UNKNOWN) {
			ApptimizeLog.info(LOG_TAG, STRINGS[48] + operatorName + STRINGS[47]);
		}
		return opType;
	}


}
