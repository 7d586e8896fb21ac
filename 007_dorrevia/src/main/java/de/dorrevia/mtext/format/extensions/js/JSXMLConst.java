package de.dorrevia.mtext.format.extensions.js;

public class JSXMLConst {
	
    /** Form tag name. */
    public static final String ELEM_FORM = "form";

    /** Event tag name. */
    public static final String ELEM_EVENT = "event";

    /**
     * Namespace of the form and event elements written by FormObj.
     */
    public static final String NAMESPACE = "urn:de:dorrevia:form";
    
}
