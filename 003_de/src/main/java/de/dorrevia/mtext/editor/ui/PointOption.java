/*
 * An option holding a Point that evaluate fills from either a Point or text such as "Point(3,4)".
 * Loading from a context reads a string, passing the current value's text, or "" when there is
 * none. An empty result leaves the value as it is. setValue keeps the current value as the
 * fallback.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.mtext.util.options.Option;

public class PointOption extends Option {
	private static final String POINT_SUFFIX = ")";
	private static final String POINT_PREFIX = "Point(";

	private Point mValue;
		
	public PointOption(String name, String description, Point value) {
		super(name, description);
		mValue = value;
	}

	public PointOption(String name, String description, Point value, boolean persistent) {
		super(name, description, persistent);
		mValue = value;
	}
	
	public PointOption(String name, String description, String[] contextSection, String contextKey, Point value) {
		super(name, description, contextSection, contextKey);
		mValue = value;
	}
	
	public PointOption(String name, String description, String[] contextSection, String contextKey, Point value, boolean persistent) {
		super(name, description, contextSection, contextKey, persistent);
		mValue = value;
	}
	
	public Object getValueAsObject() {
		return mValue;
	}

	protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue) {
		String value = context.getString(contextSection, contextKey, mValue == null ? "" : mValue.toString());
		
		if (value.length() > 0) {
			setValue(value);
		}
	}

	public void setValue(Object value) {
		mValue = evaluate(value, mValue);
	}
	
	/**
	 * Text loses an optional "Point(" prefix and ")" suffix and is split at the first comma, so
	 * "Point(3,4)" gives (3,4). No comma, or a comma in first place, throws
	 * IllegalArgumentException; an empty or non-numeric part, or a space as in "3, 4", throws
	 * NumberFormatException from parseInt. Empty text and any value that is neither a String nor a
	 * Point, null included, return the default.
	 */
	static Point evaluate(Object value, Point defaultValue) {
		if (value instanceof Point) {
			return (Point) value;
		} else if (value instanceof String) {
			String str = (String) value;
			if (str.length() == 0) {
				return defaultValue;
			}
			
			if (str.startsWith(POINT_PREFIX)) {
				str = str.substring(POINT_PREFIX.length());
			}
			if (str.endsWith(POINT_SUFFIX)) {
				str = str.substring(0, str.length() - POINT_SUFFIX.length());
			}
			int pos = str.indexOf(",");
			if ((pos < 1) || (pos > str.length() - 1)) {
				throw new IllegalArgumentException("Invalid PointOption value " + value);
			}
			
			int x = Integer.parseInt(str.substring(0, pos)); 
			int y = Integer.parseInt(str.substring(pos + 1)); 
			
			return new Point(x, y);
		}
		return defaultValue;
	}
	
	public Point getValue() {
		return mValue;
	}
}
