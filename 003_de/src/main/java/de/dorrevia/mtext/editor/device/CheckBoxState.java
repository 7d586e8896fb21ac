/*
 * Represents a checkbox as checked, not checked or undefined through three shared constants;
 * equality and hashing use only the numeric id.
 */
package de.dorrevia.mtext.editor.device;

public class CheckBoxState {
	private final int mId;
	
	private CheckBoxState(int id) {
		mId = id;
	}
	
	public static final int ID_CHECKED = 0;
	public static final int ID_NOT_CHECKED = 1;
	public static final int ID_UNDEFINED = 2;
	
	public static final CheckBoxState NOT_CHECKED = new CheckBoxState(ID_NOT_CHECKED); 
	public static final CheckBoxState CHECKED = new CheckBoxState(ID_CHECKED); 
	public static final CheckBoxState UNDEFINED = new CheckBoxState(ID_UNDEFINED); 

	public int getId() {
		return mId;
	}
	
    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(Object obj) {
    	// A null argument fails the instanceof test and returns false.
    	if (obj instanceof CheckBoxState && ((CheckBoxState)obj).getId() == getId()) {
    		return true;
    	} 
    	return false;
    }


}
