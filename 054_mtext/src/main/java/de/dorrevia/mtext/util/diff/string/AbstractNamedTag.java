package de.dorrevia.mtext.util.diff.string;

/**
 * Abstract tag accepting an arbitrary name and supporting {@link TagType#BEGIN} and {@link TagType#END}.
 * 
 */
public abstract class AbstractNamedTag {
	
	public enum TagType {
		BEGIN, END;
	};
	
	/**
	 * equals and hashCode are not overridden, so two tags with the same type and name stay
	 * distinct objects.
	 */
	private final TagType mType;
	private final String mName;
	
	public AbstractNamedTag(TagType type, String name) {
		mType = type;
		mName = name;
	}

	public TagType getType() {
		return mType;
	}
	
	public String getName() {
		return mName;
	}
	
}
