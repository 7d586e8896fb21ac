/*
 * Collects deserialized values by property name so a subclass can build its result from them. The
 * map is created on the first write.
 */
package de.dorrevia.mtext.tonic.serialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPropDeserializer<T> extends AbstractDeserializer<T> {

	private Map<String, Object> mProps;

	protected AbstractPropDeserializer(String serializedClassName) {
		super(serializedClassName);
	}

	protected <X> void setProp(String prop, X value) {
		ensureProps();
		mProps.put(prop, value);
	}

	/**
	 * Appends the value to a list stored under the key, creating the list first. A key that
	 * already holds a non-list value from setProp fails the cast.
	 */
	protected <X> void addProp(String prop, X value) {
		ensureProps();
		@SuppressWarnings({ "rawtypes", "unchecked" })
		List<X> valueList = (List) mProps.get(prop);
		if (valueList == null) {
			valueList = new ArrayList<X>();
			mProps.put(prop, valueList);
		}
		valueList.add(value);
	}

	private void ensureProps() {
		if (mProps == null) {
			mProps = new HashMap<String, Object>();
		}
	}

	@SuppressWarnings("unchecked")
	public <X> X getProp(String prop) {
		return mProps == null ? null : (X) mProps.get(prop);
	}
}
