package com.talrora;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to make the condition of TalroraQuery. <br>
 * 
 * Example: <br>
 * <code>
 * TalroraQueryCondition query = new TalroraQueryCondition(); // TalroraQueryCondition<br>
 * query.equal("playername", name); // Condition1(playername = name)<br>
 * query.greaterThan("score", 100); // Condition2(score > 100)<br>
 * // Make string to use condition1 and condition2<br>
 * String ret = query.toString(); // "-;playername.eq.(name);score.gt.100n;" <br>
 * </code>
 * 
 */

public class TalroraQueryCondition {
	// HashMap variables to set Query Condition.
	private HashMap<String, Object> existList = new HashMap<String, Object>();
	/**
	 * Each condition kind has its own map keyed by column, so a second call with the same column
	 * replaces the first value. Within one map the output order follows HashMap iteration and is
	 * not fixed.
	 */
	private HashMap<String, Object> equalList = new HashMap<String, Object>();
	private HashMap<String, Object> notEqualList = new HashMap<String, Object>();
	private HashMap<String, Boolean> isList = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> isnList = new HashMap<String, Boolean>();
	private HashMap<String, Object> lessThanList = new HashMap<String, Object>();
	private HashMap<String, Object> lessThanEqualList = new HashMap<String, Object>();
	private HashMap<String, Object> greaterThanList = new HashMap<String, Object>();
	private HashMap<String, Object> greaterThanEqualList = new HashMap<String, Object>();
	private HashMap<String, String> startWithList = new HashMap<String, String>();
	private HashMap<String, String> notStartWithList = new HashMap<String, String>();
	private HashMap<String, List<Object>> inList = new HashMap<String, List<Object>>();
	/**
	 * The geolocation maps use fixed keys, so only one circle, one box and one polygon can be
	 * active at a time. A new call overwrites the previous coordinates.
	 */
	private HashMap<String, Float> withInCircleList = new HashMap<String, Float>();
	private HashMap<String, Float> withInBoxList = new HashMap<String, Float>();
	private HashMap<String, Object> withInPolygonList = new HashMap<String, Object>();

	/**
	 * Specify the column to compare. The column must exist if you set the argument of value
	 * to true. Otherwise, the column must not exist.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Whether the column must exist. (required)
	 */
	public void exist(String key, boolean value) {
		// Stored as the strings "1" and "0", so makeUrl writes e.g. "col.exist.1;" without the "n"
		// suffix that Integer values get.
		String strValue = value ? "1" : "0";
		this.existList.put(key, strValue);
	}

	/**
	 * Specify the column to compare. The value of column must be the same as the target
	 * value.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void equal(String key, Object value) {
		this.equalList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must be different from the
	 * target value.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void notEqual(String key, Object value) {
		this.notEqualList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must be true or false.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void is(String key, Boolean value) {
		this.isList.put(key, value);
	}

	/**
	 * Specify the column to compare. For values type allows only the value of true or
	 * false.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void isn(String key, Boolean value) {
		this.isnList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must be less than the target
	 * value.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void lessThan(String key, Object value) {
		this.lessThanList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must be less than or the same as
	 * the target value.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void lessThanEqual(String key, Object value) {
		this.lessThanEqualList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must be more than the target
	 * value.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void greaterThan(String key, Object value) {
		this.greaterThanList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must be more than or the same as
	 * the target value.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void greaterThanEqual(String key, Object value) {
		this.greaterThanEqualList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must begin with prefix value.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void startWith(String key, String value) {
		this.startWithList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must not begin with prefix value.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void notStartWith(String key, String value) {
		this.notStartWithList.put(key, value);
	}

	/**
	 * Specify the column to compare. The value of column must be the same as one of the
	 * value in target value array.
	 * 
	 * 
	 * @param key Column name. (required)
	 * @param value Target value. (required)
	 */
	public void in(String key, List<Object> value)
	{
		this.inList.put(key, value);
	}

	/**
	 * Edit the query by using the Geolocation. The query searches for all objects in the
	 * circle that has the specified radius around the point defined by the latitude and
	 * longitude coordinates.
	 *
	 * 
	 * @param longitude 	The x coordinate of the center of circle. e.g. 139.767052.(required)
	 * @param latitude		The y coordinate of the center of circle, e.g. 35.681167.(required)       
	 * @param radius        The radius around the defined coordinate. e.g. 2000. (required)
	 */
	public void withInCircle(float longitude, float latitude, float radius) {
		this.withInCircleList.put("longitude", longitude);
		this.withInCircleList.put("latitude", latitude);
		this.withInCircleList.put("radius", radius);
	}

	/**
	 * Edit the query by using the Geolocation. The query searches for all objects in the
	 * rectangle defined by two points.
	 * 
	 * @param longitudeA  The x coordinate of A. e.g. 139.767052.(required)
	 * @param latitudeA   The y coordinate of A, e.g. 35.681167.(required)
	 * @param longitudeB  The x coordinate of B. e.g. 139.766902.(required)
	 * @param latitudeB   The y coordinate of B, e.g. 35.680663.(required)
	 */
	public void withInBox(
		float longitudeA,
		float latitudeA,
		float longitudeB,
		float latitudeB)
	{
		this.withInBoxList.put("longitudeA", longitudeA);
		this.withInBoxList.put("latitudeA", latitudeA);
		this.withInBoxList.put("longitudeB", longitudeB);
		this.withInBoxList.put("latitudeB", latitudeB);
	}

	/**
	 * Edit the query by using the Geolocation. The query searches for all objects in the
	 * polygon for the coordinate values defined in the lists.
	 * 
	 * @param longitudeList The list of x coordinate of the polygon.(required)
	 * @param latitudeList The list of y coordinate of the polygon.(required)
	 */
	public void withInPolygon(List<Float> longitudeList, List<Float> latitudeList) {
		this.withInPolygonList.put("longitude", longitudeList);
		this.withInPolygonList.put("latitude", latitudeList);
	}

	/**
	 * Get the query condition.
	 * 
	 * @return Condition to query by URL.
	 */
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		// Every result starts with "-;". With no conditions set, the result is just "-;".
		stringBuilder.append("-;");
		for (Map.Entry<String, Object> e : this.existList.entrySet()) {
			// makeUrl returns null for a null value or one whose text is empty, and such entries
			// are left out entirely.
			String strUrl = TalroraQueryCondition.makeUrl("exist", e.getKey(), e.getValue());
			if (strUrl != null) {
				stringBuilder.append(strUrl);
			}
		}

		for (Map.Entry<String, Object> e : this.equalList.entrySet()) {
			String strUrl = TalroraQueryCondition.makeUrl("eq", e.getKey(), e.getValue());
			if (strUrl != null) {
				stringBuilder.append(strUrl);
			}
		}

		for (Map.Entry<String, Object> e : this.notEqualList.entrySet()) {
			String strUrl = TalroraQueryCondition.makeUrl("neq", e.getKey(), e.getValue());
			if (strUrl != null) {
				stringBuilder.append(strUrl);
			}
		}

		for (Map.Entry<String, Boolean> e : this.isList.entrySet()) {
			// A null Boolean drops the condition. True and false print as "true" and "false", e.g.
			// "flag.is.true;".
			if (e.getValue() != null) {
				stringBuilder.append(e.getKey() + ".is." + e.getValue() + ";");
			}
		}

		for (Map.Entry<String, Boolean> e : this.isnList.entrySet()) {
			if (e.getValue() != null) {
				stringBuilder.append(e.getKey() + ".isn." + e.getValue() + ";");
			}
		}

		for (Map.Entry<String, Object> e : this.lessThanList.entrySet()) {
			String strUrl = TalroraQueryCondition.makeUrl("lt", e.getKey(), e.getValue());
			if (strUrl != null) {
				stringBuilder.append(strUrl);
			}
		}

		for (Map.Entry<String, Object> e : this.lessThanEqualList.entrySet()) {
			String strUrl = TalroraQueryCondition.makeUrl("lte", e.getKey(), e.getValue());
			if (strUrl != null) {
				stringBuilder.append(strUrl);
			}
		}

		// Integer values get an "n" suffix, e.g. greaterThan("score", 100) gives "score.gt.100n;".
		// A Long 100L gives "score.gt.100;" because only Integer is tagged.
		for (Map.Entry<String, Object> e : this.greaterThanList.entrySet()) {
			String strUrl = TalroraQueryCondition.makeUrl("gt", e.getKey(), e.getValue());
			if (strUrl != null) {
				stringBuilder.append(strUrl);
			}
		}

		for (Map.Entry<String, Object> e : this.greaterThanEqualList.entrySet()) {
			String strUrl = TalroraQueryCondition.makeUrl("gte", e.getKey(), e.getValue());
			if (strUrl != null) {
				stringBuilder.append(strUrl);
			}
		}

		for (Map.Entry<String, String> e : this.startWithList.entrySet()) {
			// Null or empty prefixes are skipped.
			if (!TalroraQueryCondition.isEmpty(e.getValue())) {
				stringBuilder.append(e.getKey() + ".sw." + e.getValue() + ";");
			}
		}

		for (Map.Entry<String, String> e : this.notStartWithList.entrySet()) {
			if (!TalroraQueryCondition.isEmpty(e.getValue())) {
				stringBuilder.append(e.getKey() + ".nsw." + e.getValue() + ";");
			}
		}
		
		for (Map.Entry<String, List<Object>> e : this.inList.entrySet()) {
			// The list must not be null. Values are joined by commas and closed with ";", e.g.
			// in("id", [1, "a"]) gives "id.in.1n,a;". Elements that makeParameter turns into null
			// are left out.
			stringBuilder.append(e.getKey() + ".in.");
			String separator = "";
			for (Iterator<Object> it = e.getValue().iterator(); it.hasNext();) {
				Object value = it.next();
				String strValue = TalroraQueryCondition.makeParameter(value);
				if (strValue != null) {
					stringBuilder.append(separator + strValue);
					separator = ",";
				}
			}
			stringBuilder.append(";");
		}


		if (this.withInCircleList.size() > 0) {
			// Floats print through String.valueOf, e.g. withInCircle(139.76f, 35.68f, 2000f) gives
			// "_coord.wic.139.76,35.68,2000.0;".
			stringBuilder.append("_coord.wic." + 
				String.valueOf(withInCircleList.get("longitude")) + "," + 
				String.valueOf(withInCircleList.get("latitude")) + "," +
				String.valueOf(withInCircleList.get("radius")) + ";");
		}

		if (this.withInBoxList.size() > 0) {
			// The order is longitudeA, latitudeA, longitudeB, latitudeB, matching the argument
			// order of withInBox.
			stringBuilder.append("_coord.wib." + 
				String.valueOf(withInBoxList.get("longitudeA")) + "," + 
				String.valueOf(withInBoxList.get("latitudeA")) + "," +
				String.valueOf(withInBoxList.get("longitudeB")) + "," +
				String.valueOf(withInBoxList.get("latitudeB")) + ";");
		}

		// Both polygon lists must be non-empty. latitudeList must have at least as many entries as
		// longitudeList, because coordinates are paired by index and read with get(0) and get(j)
		// without bounds checks.
		List<?> longitudeList = (List<?>) this.withInPolygonList.get("longitude");
		List<?> latitudeList = (List<?>) this.withInPolygonList.get("latitude");
		if (longitudeList != null && latitudeList != null) {
			if (longitudeList.get(0) != null && latitudeList.get(0) != null) {
				stringBuilder.append("_coord.wip." + 
					longitudeList.get(0) + "," + 
					latitudeList.get(0));
			}

			// Pairs with a null coordinate are skipped. For example, longitudes [1.0, 2.0] and
			// latitudes [3.0, 4.0] give "_coord.wip.1.0,3.0,2.0,4.0;".
			for (int j = 1; j < longitudeList.size(); j++) {
				if (longitudeList.get(j) != null && latitudeList.get(j) != null) {
					stringBuilder.append("," + 
						longitudeList.get(j) + "," + 
						latitudeList.get(j));
				}
			}
			stringBuilder.append(";");
		}	

		return stringBuilder.toString();
	}
	
	/**
	 * Check whether the str param is empty or not.
	 * 
	 * @param str Any string.
	 * @return true if str is null or has no characters.
	 */
	static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}
	
	/**
	 * Make the comparison of url type from each key and operator strings.
	 * 
	 * @param strOperator Compare operator. e.g. "gte".
	 * @param strKey 	The column name. e.g. "score".
	 * @param value	The target value. e.g. 100.
	 * @return String of the url created from the strOperator, strKey and value
	 * parameters, + ";", or null if value is null or empty.
	 */
	protected static String makeUrl(String strOperator, String strKey, Object value) {
		String result = null;

		// A null strOperator drops the dots, so the key and value are written side by side.
		if (value != null) {
			String strUrlOperator = "";
			if (strOperator != null) {
				strUrlOperator = "." + strOperator + ".";
			}

			// Integer is checked before emptiness, so every Integer, including 0, is kept and
			// tagged with "n".
			if (value instanceof Integer) {
				result = strKey + strUrlOperator + value + "n;";
			}
			else if (!TalroraQueryCondition.isEmpty(String.valueOf(value))) {
				result = strKey + strUrlOperator + value + ";";
			}
		}

		return result;
	}

	/**
	 * Make the queried parameter from the value parameter of Object type.
	 * 
	 * @param value the target values.
	 * @return If the added value is Integer, it returns (%ValueInInt%n). 
	 * If the added value is any other types, returns the value as string.
	 */
	protected static String makeParameter(Object value) {
		// These are the same value rules as makeUrl, but without key, operator or ";". For
		// example, 5 gives "5n", "abc" gives "abc", and null or "" gives null.
		return (value == null) ? 
			null : 
			(value instanceof Integer) ? 
				value + "n" : 
				!TalroraQueryCondition.isEmpty(String.valueOf(value)) ? String.valueOf(value) : null;
	}
}
