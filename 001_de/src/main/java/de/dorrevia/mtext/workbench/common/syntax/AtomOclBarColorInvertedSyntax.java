package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax object which represents a ".OCL BAR CLRINV=&lt;num&gt;" status change line.
 * <br />
 * This is a leaf class which is not further customizable. Do not derive any subclasses. 
 */
public final class AtomOclBarColorInvertedSyntax extends AtomMTextSyntax {
    /**
     * A primitive int, so unlike the fields of the begin syntax it can never be null.
     */
    private int mColorInverted;

	
	/**
	 * Constructor
	 */
	public AtomOclBarColorInvertedSyntax(ISyntaxElement parent, ISourceSnippet snippet, 
			int colorInverted) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclBarColorInvertedSyntax" + uniqueTagIdent());
		mColorInverted = colorInverted;
		// Placed BEFORE_TAG with sort order 1, the same as the BAR CODE line.
		setInsertAt(InsertionPoint.BEFORE_TAG);
		setSortOrder(1);
	}
	

	/**
	 * Generates a <code>String</code> object containing the syntax line
	 * which is represented by this syntax object. 
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		
		StringBuffer result = new StringBuffer();
		
		result.append(".OCL BAR CLRINV=");
		// The int is appended in decimal, e.g. 3 gives ".OCL BAR CLRINV=3". A negative value keeps
		// its minus sign, as in "CLRINV=-1".
		result.append(mColorInverted);
        
		return result.toString();
	}
	

    /**
     * @return Returns the colorInverted.
     */
    public int getColorInverted() {
        return mColorInverted;
    }

    /**
     * Checks if the given colorInverted is different from the internally stored
     * colorInverted.
     * 
     * @param colorInverted
     *            colorInverted to check
     * @return Returns <code>true</code> if both colorInverted are different
     *         otherwise <code>false</code>.
     */
    public boolean isColorInvertedChanged(int colorInverted) {
        // Plain int comparison, with no null case.
        if (mColorInverted != colorInverted) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the given colorInverted if it is different from the internally
     * stored colorInverted.
     * 
     * @param colorInverted
     *            The colorInverted to set.
     */
    public void setColorInverted(int colorInverted) {
        if (isColorInvertedChanged(colorInverted)) {
            mColorInverted = colorInverted;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "colorInverted");
        }
    }

	/**
	 * This syntax object is not a global value.
	 */
    boolean isGlobalValue() {
    	return false;
    }
    
    
    public Object getPropertyValue(String propertyName) {
        if ("colorInverted".equals(propertyName)) {
            return toObject(getColorInverted());
        }
        return null;
    }
    
    public void setPropertyValue(String propertyName, Object value) {
        if ("colorInverted".equals(propertyName)) {
            // The value goes through intValue instead of a cast, since the setter takes a
            // primitive int.
            setColorInverted(intValue(value));
        }
    }
    
    
    private static final String[] PROPERTY_NAMES = { 
        "colorInverted", 
    };
    
    private static final String[] PROPERTY_CATEGORIES = { 
        null, 
    };
    /**
     * Integer.TYPE is the class of primitive int, which matches the int field and getter;
     * Integer.class would not.
     */
    private static final Class[] PROPERTY_CLASSES = {
        Integer.TYPE,
    };
    
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }
    
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }
    
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }

}
