package de.dorrevia.mtext.api;

import java.text.MessageFormat;

/** An exception thrown if a requested attribute could not be found.
 * 
 */
public class AttributeNotFoundException extends MTextException {
    private final String mAttribute;

    public AttributeNotFoundException(String attribute) {
        // Double quotes pass through MessageFormat unchanged. A null attribute name is shown as
        // null.
        super(MessageFormat.format("Attribute \"{0}\" could not be found.", attribute));
        mAttribute = attribute;
    }
    
    public String getAttribute() {
        return mAttribute;
    }
}
