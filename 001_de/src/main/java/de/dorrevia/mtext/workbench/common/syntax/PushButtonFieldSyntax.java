/*
 * A push button dialog field that keeps its caption, key code and size in an
 * AtomImgPushButtonSyntax held as the field of the base class. Every accessor fetches that field,
 * casts it and reads or writes it, so this class holds no state of its own. The display text joins
 * the caption with a key label, and clone builds a default button and then copies this button's
 * values onto it.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogPushButton;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * An implementation of the {@link IDialogPushButton} interface.
 */
public class PushButtonFieldSyntax extends AbstractFieldSyntax implements IDialogPushButton {

    public PushButtonFieldSyntax() {
    // Builds a detached button with no parent or source code, placed at zero, sized ten column
    // widths by one row width, and using the localized default caption.
    this((ISyntaxElement)null, (ISourceCode)null, new AtomImgPushButtonSyntax(null, null,
        new DialogUnitPoint(DialogUnitValue.ZERO,
        DialogUnitValue.ZERO),
        new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth),
            DialogUnitValue.ONE_ROW_WIDTH),
        1, Messages.getString("PushButtonFieldSyntax.DEFAULT_BUTTON_CAPTION"),
        null));
    }

    public PushButtonFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomImgPushButtonSyntax field) {
    super(parent, snippet, field);
    }

    public PushButtonFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomImgPushButtonSyntax field) {
    super(parent, sourceCode, field);
    }

    public DialogFieldType getId() {
    return DialogFieldType.PUSHBUTTON;
    }


    /**
     * Appends the key code as a PF label padded to two digits, so caption "OK" with key code 5
     * gives "OK (PF05)" and key code 12 gives "OK (PF12)".
     */
    public String getOriginalText(){
     StringBuilder result = new StringBuilder();
     result.append(getCaption());
     result.append(" (PF");
     if(getKeyCode() < 10){
      result.append("0");
     }
     result.append(getKeyCode());
     result.append(")");
     return result.toString();
    }

    @Override
    public String getText(){
     return getOriginalText();
    }

    public int getKeyCode() {
        // Each constructor hands the base class an AtomImgPushButtonSyntax as the field, so this
        // cast matches what was stored.
        AtomImgPushButtonSyntax fld = (AtomImgPushButtonSyntax) getField();
        return fld.getKeyCode();
    }

    /**
     * @param value the key code to set
     */
    public void setKeyCode(int value) {
        AtomImgPushButtonSyntax fld = (AtomImgPushButtonSyntax) getField();
        fld.setKeyCode(value);
    }

    public String getCaption() {
        AtomImgPushButtonSyntax fld = (AtomImgPushButtonSyntax) getField();
        return fld.getCaption();
    }

    public void setCaption(String value) {
        AtomImgPushButtonSyntax fld = (AtomImgPushButtonSyntax) getField();
        fld.setCaption(value);
    }

    /**
     * @return the height of the button in dialog units.
     */
    public DialogUnitValue getHeight() {
        return getSize().getY();
    }

    /**
     * @return the size of the button in dialog units.
     */
    public DialogUnitPoint getSize() {
        AtomImgPushButtonSyntax fld = (AtomImgPushButtonSyntax) getField();
        return fld.getSize();
    }

    /**
     * @return the width of the button in dialog units.
     */
    public DialogUnitValue getWidth() {
        return getSize().getX();
    }

    public void setHeight(DialogUnitValue value) {
        // Keeps the current width by rebuilding the whole size point, because the field only takes
        // a complete size.
        setSize(new DialogUnitPoint(getWidth(), value));
    }

    public void setSize(DialogUnitPoint size) {
        AtomImgPushButtonSyntax fld = (AtomImgPushButtonSyntax) getField();
        fld.setSize(size);
    }

    public void setWidth(DialogUnitValue value) {
        setSize(new DialogUnitPoint(value, getHeight()));
    }

    protected PushButtonFieldSyntax copyPropertyValues(PushButtonFieldSyntax field) {
    // The base class copies the shared field properties first and gives back the instance that
    // receives the button values.
    field = (PushButtonFieldSyntax) super.copyPropertyValues(field);
    field.setCaption(getCaption());
    field.setKeyCode(getKeyCode());
    // Each size setter rebuilds the point from the other dimension, so after both calls the copy
    // has this button's full size.
    field.setHeight(getHeight());
    field.setWidth(getWidth());

    return field;

    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
    // Call empty constructor
    PushButtonFieldSyntax result = new PushButtonFieldSyntax();
    // The copy starts from the default button, so it has no parent until one is set.
    result = copyPropertyValues(result);

    return result;
    }

    public boolean isReadOnly() {
        return false;
    }

}
