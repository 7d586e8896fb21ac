/*
 * Models the three line-join shapes as fixed singleton instances, each pairing a numeric id with a
 * name. getByValue maps stored ids to instances, parse maps names to instances, and toMTextString
 * writes the id back as text. Equality and hashing depend only on the id, so two instances with
 * the same id compare equal.
 */
package de.dorrevia.mtext.editor.device;

public class LineJoin  {
	public static final int LJ_MITER_ID = 0;
	public static final int LJ_ROUND_ID = 1;
	public static final int LJ_BEVEL_ID = 2;

	public static final String LJ_MITER_NAME = "ljMiter";
	public static final String LJ_ROUND_NAME = "ljRound";
	public static final String LJ_BEVEL_NAME = "ljBevel";
	
	
	private LineJoin(int p_index, String p_name) {
		mIndex = p_index;
		mName = p_name;
	}

	public int getId() {
		return mIndex;
	}
	
	int mIndex;
	String mName;

	public static final LineJoin LJ_MITER  = new LineJoin(LJ_MITER_ID,LJ_MITER_NAME);
	public static final LineJoin LJ_ROUND  = new LineJoin(LJ_ROUND_ID,LJ_ROUND_NAME);
	public static final LineJoin LJ_BEVEL   = new LineJoin(LJ_BEVEL_ID,LJ_BEVEL_NAME);
	
	public static final LineJoin DEFAULT = LJ_MITER;
	
	/**
	 * Any id other than 0, 1 or 2 falls back to LJ_MITER instead of failing, so getByValue(-1)
	 * returns LJ_MITER.
	 */
	public static LineJoin getByValue(int value)
	{
		switch(value) {
		case LJ_MITER_ID: return LJ_MITER;
		case LJ_ROUND_ID:  return LJ_ROUND;		
		case LJ_BEVEL_ID:   return LJ_BEVEL;		
		}
		return LJ_MITER;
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
		LineJoin other = (LineJoin) obj;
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
		case LJ_MITER_ID: return Integer.toString(0);
		case LJ_ROUND_ID:  return Integer.toString(1);		
		case LJ_BEVEL_ID:   return Integer.toString(2);		
		}
		return Integer.toString(99);
	}
	
	/**
	 * Matching is exact and case-sensitive, so null or "LJMiter" ends in the exception.
	 */
	public static LineJoin parse(String lineJoinName) throws IllegalArgumentException {
		if(LJ_MITER_NAME.equals(lineJoinName)) return LJ_MITER;
		if(LJ_ROUND_NAME.equals(lineJoinName)) return LJ_ROUND;
		if(LJ_BEVEL_NAME.equals(lineJoinName)) return LJ_BEVEL;
		throw new IllegalArgumentException("Unknown line join name: " + lineJoinName);
	}
}
