/*
 * Line cap style for stroked lines, with three instances: square, round and butt, using ids 0 to
 * 2. Instances can be looked up by number with getByValue, which falls back to square, or by name
 * with parse, which throws on anything unknown. toMTextString writes the numeric id, so reading
 * that value back goes through getByValue rather than parse.
 */
package de.dorrevia.mtext.editor.device;

public class LineEnd {

	int mIndex;
	String mName;

	public static final int LE_SQUARE_ID = 0;
	public static final int LE_ROUND_ID = 1;
	public static final int LE_BUTT_ID = 2;
	
	public static final String LE_SQUARE_NAME = "leSquare";
	public static final String LE_ROUND_NAME = "leRound";
	public static final String LE_BUTT_NAME = "leButt";
	
	private LineEnd(int index, String name) {
		this.mIndex = index;
		this.mName = name;
	}
	
	public int getId() {
		return mIndex;
	}
	
	public static final LineEnd LE_SQUARE = new LineEnd(LE_SQUARE_ID, LE_SQUARE_NAME);
	public static final LineEnd LE_ROUND = new LineEnd(LE_ROUND_ID, LE_ROUND_NAME);
	public static final LineEnd LE_BUTT = new LineEnd(LE_BUTT_ID, LE_BUTT_NAME);

	public static final LineEnd DEFAULT = LE_SQUARE;
	
	/**
	 * Any id other than 0, 1 or 2 yields LE_SQUARE, the same as DEFAULT, instead of an error.
	 */
	public static LineEnd getByValue(int id) {
		switch (id) {
		case LE_SQUARE_ID:
			return LE_SQUARE;
		case LE_ROUND_ID:
			return LE_ROUND;
		case LE_BUTT_ID:
			return LE_BUTT;
		default:
			return LE_SQUARE;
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
		final LineEnd other = (LineEnd) obj;
		if (mIndex != other.mIndex)
			return false;
		return true;
	}
	
	public String toString() {
		return mName;
	}
	
	public String toMTextString() {
        // Writes the id as a decimal string, so LE_BUTT becomes "2".
        switch(mIndex) {
            case LE_SQUARE_ID:
                return Integer.toString(0);
            case LE_ROUND_ID:
                return Integer.toString(1);
            case LE_BUTT_ID:
                return Integer.toString(2);
            default:
                return Integer.toString(99);
        }
	}
	/**
	 * Matching is exact and case-sensitive against names like "leRound". A null or unmatched text
	 * reaches the exception branch.
	 */
	public static LineEnd parse(String text) throws IllegalArgumentException {
		if (LineEnd.LE_SQUARE_NAME.equals(text)) {
			return LineEnd.LE_SQUARE;
		}
		else if (LineEnd.LE_ROUND_NAME.equals(text)) {
			return LineEnd.LE_ROUND;
		}
		else if (LineEnd.LE_BUTT_NAME.equals(text)) {
            return LineEnd.LE_BUTT;
		}
		else {
			throw new IllegalArgumentException("Unknown line end name: " + text);
		}
	}
}
