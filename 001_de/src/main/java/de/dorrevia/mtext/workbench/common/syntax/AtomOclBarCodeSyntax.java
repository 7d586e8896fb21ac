package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax object which represents a ".OCL BAR CODE=&lt;code&gt;" status change line.
 * <br />
 * This is a leaf class which is not further customizable. Do not derive any subclasses. 
 */
public final class AtomOclBarCodeSyntax extends AtomMTextSyntax {
	private String mCode;

	
	/**
	 * Constructor
	 */
	public AtomOclBarCodeSyntax(ISyntaxElement parent, ISourceSnippet snippet, 
			String code) {
		// Like CLRINV, this line goes BEFORE_TAG with sort order 1, unlike the begin line at
		// SNIPPET_BOTTOM with order 0.
		super(parent, snippet, MTextCommand.OCL, "AtomOclBarCodeSyntax" + uniqueTagIdent());
		mCode = code;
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
		
		result.append(".OCL BAR CODE=");
        // The code is appended as stored, with no quoting or formatting, e.g. code "A7" gives
        // ".OCL BAR CODE=A7". StringBuffer writes a null code as the text "null".
        result.append(mCode);
		
		return result.toString();
	}
	

	/**
	 * @return Returns the code token.
	 */
	public String getCode() {
		return mCode;
	}

	/**
	 * Checks if the given code is different from the internally stored code.
	 * @param code code 
	 * @return Returns <code>true</code> if both codes are different otherwise <code>false</code>.
	 */
	public boolean isCodeChanged(String code) {
        // Null-aware: null against null is unchanged; otherwise equals decides.
        if ((mCode == null && code != null) || (mCode != null && !mCode.equals(code))) {
            return true;
        }
        else {
			return false;
		}
	}
	
	/**
	 * Sets the given code token if it is different from the internally stored token.
	 * @param code The code to set.
	 */
	public void setCode(String code) {
		if (isCodeChanged(code)) {
			mCode = code;
			modified();
			updateSnippet(true);
            firePropertyChangeEvent(this, this, "code");
		}
	}

	
	/**
	 * This syntax object is not a global value.
	 */
	boolean isGlobalValue() {
		return false;
	}
	
    
    public Object getPropertyValue(String propertyName) {
        if ("code".equals(propertyName)) {
            return toObject(getCode());
        }
        return null;
    }
    
    public void setPropertyValue(String propertyName, Object value) {
        if ("code".equals(propertyName)) {
            // A non-String value throws ClassCastException, while null passes the cast and sets
            // the code to null.
            setCode((String)value);
        }
    }
    
    
    private static final String[] PROPERTY_NAMES = { 
        "code", 
    };
    
    private static final String[] PROPERTY_CATEGORIES = { 
        null, 
    };
    private static final Class[] PROPERTY_CLASSES = {
        String.class,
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
