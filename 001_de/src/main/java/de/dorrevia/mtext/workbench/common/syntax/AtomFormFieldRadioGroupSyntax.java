/*
 * Models a ".FORMFIELD RADIOGROUP" line carrying a name, an alternate name, a print representation
 * and an interactive representation. The constructor stores the four values and places the element
 * at the snippet top with sort order -1, where the END element uses 1. Each setter stores a value
 * only when its isXChanged check reports a real difference, then calls modified(),
 * updateSnippet(true) and fires a property change event named after the property. generateLine
 * rebuilds the text from the current fields, and the generic getPropertyValue/setPropertyValue
 * route by the names in PROPERTY_NAMES.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.format.FormFieldProperty.PrintRepresentation;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax element representing the .FORMFIELD RADIOGROUP line.
 */
public final class AtomFormFieldRadioGroupSyntax extends AbstractAtomFormFieldSyntax {

    private String mName;

    private String mAlternateName;

    private PrintRepresentation mPrintRepresentation;

    private PrintRepresentation mInteractiveRepresentation;

    public AtomFormFieldRadioGroupSyntax(final ISyntaxElement parent, final ISourceSnippet snippet, final String name,
	    String alternateName, PrintRepresentation printRepresentation, PrintRepresentation interactiveRepresentation) {

	super(parent, snippet, MTextCommand.FORMFIELD, "AtomFormFieldRadioGroupSyntax" + uniqueTagIdent());
	mName = name;
	mAlternateName = alternateName;
	mPrintRepresentation = printRepresentation;
	mInteractiveRepresentation = interactiveRepresentation;

	// Unlike the END element, this line is placed at the top of its snippet.
	setInsertAt(InsertionPoint.SNIPPET_TOP);
	setSortOrder(-1);
    }

    @Override
    String generateLine() {
	if (isEmpty()) {
	    return null;
	}

	StringBuffer result = new StringBuffer();
	result.append(".FORMFIELD RADIOGROUP");
	// Only the name uses the overload with the trailing false argument; the other three values use
	// the four-argument form.
	appendProperty(result, true, "name", mName, false);
	appendProperty(result, true, "alternateName", mAlternateName);
	// A null representation is passed on as "" rather than null; otherwise its toString() text is
	// written.
	appendProperty(result, true, "printRepresentation", mPrintRepresentation == null ? ""
		: mPrintRepresentation.toString());
	appendProperty(result, true, "interactiveRepresentation",
		mInteractiveRepresentation == null ? "" : mInteractiveRepresentation.toString());
	return result.toString();
    }

    public String getName() {
	return mName;
    }

    public boolean isNameChanged(final String name) {
	// Null-safe inequality: a null field with "a" gives true, null with null gives false, and "a"
	// with "a" gives false.
	if (mName == null && name != null || mName != null && !mName.equals(name)) {
	    return true;
	}
	return false;
    }

    public void setName(final String name) {
	// Setting an equal value is a no-op: no modified flag, no snippet rewrite and no event.
	if (isNameChanged(name)) {
	    // The field is assigned before the update calls so that they and any event listeners see
	    // the new value.
	    mName = name;
	    modified();
	    updateSnippet(true);
	    firePropertyChangeEvent(this, this, "name");
	}
    }

    public String getAlternateName() {
	return mAlternateName;
    }

    public boolean isAlternateNameChanged(final String alternateName) {
	if (mAlternateName == null && alternateName != null || mAlternateName != null
		&& !mAlternateName.equals(alternateName)) {
	    return true;
	}
	return false;
    }

    public void setAlternateName(final String alternateName) {
	if (isAlternateNameChanged(alternateName)) {
	    mAlternateName = alternateName;
	    modified();
	    updateSnippet(true);
	    firePropertyChangeEvent(this, this, "alternateName");
	}
    }

    public PrintRepresentation getPrintRepresentation() {
	return mPrintRepresentation;
    }

    public boolean isPrintRepresentationChanged(final PrintRepresentation printRepresentation) {
	if (mPrintRepresentation == null && printRepresentation != null || mPrintRepresentation != null
		&& !mPrintRepresentation.equals(printRepresentation)) {
	    return true;
	}
	return false;
    }

    public void setPrintRepresentation(final PrintRepresentation printRepresentation) {
	if (isPrintRepresentationChanged(printRepresentation)) {
	    mPrintRepresentation = printRepresentation;
	    modified();
	    updateSnippet(true);
	    firePropertyChangeEvent(this, this, "printRepresentation");
	}
    }

    public PrintRepresentation getInteractiveRepresentation() {
	return mInteractiveRepresentation;
    }

    public boolean isInteractiveRepresentationChanged(final PrintRepresentation interactiveRepresentation) {
	// The same null-safe comparison as for the name, using PrintRepresentation.equals.
	if (mInteractiveRepresentation == null && interactiveRepresentation != null || mInteractiveRepresentation != null
		&& !mInteractiveRepresentation.equals(interactiveRepresentation)) {
	    return true;
	}
	return false;
    }

    public void setInteractiveRepresentation(final PrintRepresentation interactiveRepresentation) {
	if (isInteractiveRepresentationChanged(interactiveRepresentation)) {
	    mInteractiveRepresentation = interactiveRepresentation;
	    modified();
	    updateSnippet(true);
	    firePropertyChangeEvent(this, this, "interactiveRepresentation");
	}
    }

    @Override
    boolean isGlobalValue() {
	return false;
    }

    @Override
    public Object getPropertyValue(final String name) {
	if ("name".equals(name)) {
	    return toObject(getName());
	}
	if ("alternateName".equals(name)) {
	    return toObject(getAlternateName());
	}
	if ("printRepresentation".equals(name)) {
	    return toObject(getPrintRepresentation());
	}
	if ("interactiveRepresentation".equals(name)) {
	    return toObject(getInteractiveRepresentation());
	}
	// Any name not among the four properties yields null.
	return null;
    }

    @Override
    public void setPropertyValue(final String name, final Object value) {
	// The checks are independent ifs, not else-ifs, but the names are distinct, so at most one
	// setter runs. An unknown name is ignored, and a value of the wrong type throws
	// ClassCastException at the cast.
	if ("name".equals(name)) {
	    setName((String) value);
	}
	if ("alternateName".equals(name)) {
	    setAlternateName((String) value);
	}
	if ("printRepresentation".equals(name)) {
	    setPrintRepresentation((PrintRepresentation) value);
	}
	if ("interactiveRepresentation".equals(name)) {
	    setInteractiveRepresentation((PrintRepresentation) value);
	}
    }

    /**
     * The order here must match PROPERTY_CLASSES index by index, so that each name pairs with its
     * type.
     */
    private static final String[] PROPERTY_NAMES = { "name", "alternateName", "printRepresentation",
	    "interactiveRepresentation" };

    /**
     * Four null entries, one per property, meaning no property has a category.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[4];

    private static final Class[] PROPERTY_CLASSES = { String.class, String.class, PrintRepresentation.class,
	    PrintRepresentation.class };

    @Override
    public String[] getPropertyNames() {
	return PROPERTY_NAMES;
    }

    @Override
    public Class[] getPropertyClasses() {
	return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories() {
	return PROPERTY_CATEGORIES;
    }
}
