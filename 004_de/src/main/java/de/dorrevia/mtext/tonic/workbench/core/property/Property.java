package de.dorrevia.mtext.tonic.workbench.core.property;

/**
 * Key of one property of a {@link BasicModel}: its name and the type of its values.
 *
 * @param <T> the type of the property's values
 */
public class Property<T> {

	private final String mName;

	private final Class<T> mType;

	public Property(String name, Class<T> type) {
		mName = name;
		mType = type;
	}

	public String getName() {
		return mName;
	}

	public Class<T> getType() {
		return mType;
	}

	@Override
	public String toString() {
		return mName;
	}
}
