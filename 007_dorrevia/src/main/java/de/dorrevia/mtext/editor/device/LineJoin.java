/*
 * Line join style for polygon and polyline corners, with three instances: miter, round and bevel,
 * using ids 0 to 2. getByValue maps an id to an instance and falls back to miter for unknown ids.
 * parse accepts only the exact names and throws otherwise. Equality and hashing depend only on the
 * id, and toMTextString writes that id as a decimal string.
 */
package de.dorrevia.mtext.editor.device;

public class LineJoin {

	int mIndex;
	String mName;
	
	public static final int LJ_MITER_ID = 0;
	public static final int LJ_ROUND_ID = 1;
    public static final int LJ_BEVEL_ID = 2;
	
	public static final String LJ_MITER_NAME = "ljMiter";
	public static final String LJ_ROUND_NAME = "ljRound";
	public static final String LJ_BEVEL_NAME = "ljBevel";
	
	private LineJoin(int index, String name) {
		this.mIndex = index;
		this.mName = name;
	}
	
	public int getId() {
		return mIndex;
	}
	
	public static final LineJoin LJ_MITER = new LineJoin(LJ_MITER_ID, LJ_MITER_NAME);
	public static final LineJoin LJ_ROUND = new LineJoin(LJ_ROUND_ID, LJ_ROUND_NAME);
    public static final LineJoin LJ_BEVEL = new LineJoin(LJ_BEVEL_ID, LJ_BEVEL_NAME);

	public static final LineJoin DEFAULT = LJ_MITER;
	
	/**
	 * Unknown ids quietly map to LJ_MITER, which is also DEFAULT. Stored numbers outside 0 to 2
	 * therefore load as miter joins.
	 */
	public static LineJoin getByValue(int id) {
		switch (id) {
		case LJ_MITER_ID:
			return LJ_MITER;
		case LJ_ROUND_ID:
			return LJ_ROUND;
		case LJ_BEVEL_ID:
			return LJ_BEVEL;
		default:
			return LJ_MITER;
		}
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mIndex;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final LineJoin other = (LineJoin) obj;
		if (mIndex != other.mIndex)
			return false;
		return true;
	}
	
	public String toString() {
		return mName;
	}
	
	public String toMTextString() {
        // Writes the numeric id rather than the name, so LJ_BEVEL becomes "2". To read it back,
        // use getByValue, not parse.
        switch(mIndex) {
            case LJ_MITER_ID:
                return Integer.toString(0);
            case LJ_ROUND_ID:
                return Integer.toString(1);
            case LJ_BEVEL_ID:
                return Integer.toString(2);
            default:
                return Integer.toString(99);
        }
	}

	/**
	 * Only "ljMiter", "ljRound" and "ljBevel" match, with case sensitivity. A null text fails
	 * every equals test and throws IllegalArgumentException.
	 */
	public static LineJoin parse(String text) throws IllegalArgumentException {
		if (LineJoin.LJ_MITER_NAME.equals(text)) {
			return LineJoin.LJ_MITER;
		}
		else if (LineJoin.LJ_ROUND_NAME.equals(text)) {
			return LineJoin.LJ_ROUND;
		}
		else if (LineJoin.LJ_BEVEL_NAME.equals(text)) {
            return LineJoin.LJ_BEVEL;
        }
		else {
			throw new IllegalArgumentException("Unknown line join name: " + text);
		}
	}
}
