/*
 * Defines pen styles as five fixed instances, each with a numeric id and a name. getByValue and
 * parse turn stored ids or names into these instances, and toMTextString writes the id back.
 * PS_NONE uses id 99, apart from the consecutive ids 0 to 3 of the visible styles. Equality and
 * hashing use only the id.
 */
package de.dorrevia.mtext.editor.device;

public class PenStyle  {
	public static final int PS_SOLID_ID = 0;
	public static final int PS_DOT_ID = 1;
	public static final int PS_DASH_ID = 2;
	public static final int PS_DASHDOT_ID = 3;
	public static final int PS_NONE_ID = 99;

	public static final String PS_SOLID_NAME = "psSolid";
	public static final String PS_DOT_NAME = "psDot";
	public static final String PS_DASH_NAME = "psDash";
	public static final String PS_DASHDOT_NAME = "psDashDot";
	public static final String PS_NONE_NAME = "psNone";
	
	
	private PenStyle(int p_index, String p_name) {
		mIndex = p_index;
		mName = p_name;
	}

	public int getId() {
		return mIndex;
	}
	
	int mIndex;
	String mName;

	public static final PenStyle PS_SOLID  = new PenStyle(PS_SOLID_ID,PS_SOLID_NAME);
	public static final PenStyle PS_DOT   = new PenStyle(PS_DOT_ID,PS_DOT_NAME);
	public static final PenStyle PS_DASH   = new PenStyle(PS_DASH_ID,PS_DASH_NAME);
	public static final PenStyle PS_DASHDOT  = new PenStyle(PS_DASHDOT_ID,PS_DASHDOT_NAME);
	public static final PenStyle PS_NONE  = new PenStyle(PS_NONE_ID,PS_NONE_NAME);
	
	/**
	 * Ids 4, 5 and 6 have no instance of their own and are read as PS_DASH, so a value read as 5
	 * is written back as "2" by toMTextString.
	 */
	public static PenStyle getByValue(int value){
		switch(value){
		case PS_SOLID_ID:   return PS_SOLID;
		case PS_DOT_ID:     return PS_DOT;
		case PS_DASH_ID:    return PS_DASH;		
		case PS_DASHDOT_ID: return PS_DASHDOT;		
		case 4:    			return PS_DASH;		
		case 5:    			return PS_DASH;		
		case 6:    			return PS_DASH;		
		case PS_NONE_ID:    return PS_NONE;
		}
		// Every other id yields PS_SOLID.
		return PS_SOLID;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PenStyle other = (PenStyle) obj;
		if (mIndex != other.mIndex)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return mName;
	}
	
	/**
	 * No switch is needed here because each instance's output is its own id, so PS_NONE writes
	 * "99".
	 */
	public String toMTextString(){
		return Integer.toString(mIndex);
	}
	
	/**
	 * Names must match exactly; unlike getByValue there is no fallback.
	 */
	public static PenStyle parse(String styleName) throws IllegalArgumentException {
		if(PS_SOLID_NAME.equals(styleName)) return PS_SOLID;
		if(PS_DOT_NAME.equals(styleName)) return PS_DOT;
		if(PS_DASH_NAME.equals(styleName)) return PS_DASH;
		if(PS_DASHDOT_NAME.equals(styleName)) return PS_DASHDOT;
		if(PS_NONE_NAME.equals(styleName)) return PS_NONE;
		throw new IllegalArgumentException("Unknown pen style name: " + styleName);
	}
}
