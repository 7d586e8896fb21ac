/*
 * Models the three line-end shapes as fixed singleton instances, each pairing a numeric id with a
 * name. getByValue maps stored ids to instances, parse maps names to instances, and toMTextString
 * writes the id back as text. Equality and hashing depend only on the id, so two instances with
 * the same id compare equal.
 */
package de.dorrevia.mtext.editor.device;

public class LineEnd  {
	public static final int LE_SQUARE_ID = 0;
	public static final int LE_ROUND_ID = 1;
	public static final int LE_BUTT_ID = 2;

	public static final String LE_SQUARE_NAME = "leSquare";
	public static final String LE_ROUND_NAME = "leRound";
	public static final String LE_BUTT_NAME = "leButt";

	private LineEnd(int p_index, String p_name) {
		mIndex = p_index;
		mName = p_name;
	}

	public int getId() {
		return mIndex;
	}
	
	int mIndex;
	String mName;

	public static final LineEnd LE_SQUARE  = new LineEnd(LE_SQUARE_ID,LE_SQUARE_NAME);
	public static final LineEnd LE_ROUND   = new LineEnd(LE_ROUND_ID,LE_ROUND_NAME);
	public static final LineEnd LE_BUTT    = new LineEnd(LE_BUTT_ID,LE_BUTT_NAME);
	
	public static final LineEnd DEFAULT = LE_SQUARE;
	
	/**
	 * Any id other than 0, 1 or 2 falls back to LE_SQUARE instead of failing, so getByValue(7)
	 * returns LE_SQUARE.
	 */
	public static LineEnd getByValue(int value){
		switch(value){
		case LE_SQUARE_ID: return LE_SQUARE;
		case LE_ROUND_ID:  return LE_ROUND;		
		case LE_BUTT_ID:   return LE_BUTT;		
		}
		return LE_SQUARE;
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
		LineEnd other = (LineEnd) obj;
		if (mIndex != other.mIndex)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return mName;
	}
	
	/**
	 * Writes the id as a decimal string; "99" is returned only if mIndex holds an id outside the
	 * three constants.
	 */
	public String toMTextString(){
		switch(mIndex){
		case LE_SQUARE_ID: return Integer.toString(0);
		case LE_ROUND_ID:  return Integer.toString(1);		
		case LE_BUTT_ID:   return Integer.toString(2);		
		}
		return Integer.toString(99);
	}
	
	/**
	 * Matching is exact and case-sensitive, so null or "LeSquare" ends in the exception.
	 */
	public static LineEnd parse(String lineEndName) throws IllegalArgumentException {
		if(LE_SQUARE_NAME.equals(lineEndName)) return LE_SQUARE;
		if(LE_ROUND_NAME.equals(lineEndName)) return LE_ROUND;
		if(LE_BUTT_NAME.equals(lineEndName)) return LE_BUTT;
		throw new IllegalArgumentException("Unknown line end name: " + lineEndName);
	}
}
