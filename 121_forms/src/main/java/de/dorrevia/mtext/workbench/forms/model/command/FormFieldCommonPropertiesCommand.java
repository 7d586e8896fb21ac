/*
 * Applies and reverts a change to one property of a form field model, choosing the property by
 * comparing the string property id. redo saves the model's current value in mOldValue before it
 * writes the new one, and undo writes that saved value back, so undo expects redo to have run
 * first. Yes/no flags arrive as Integer codes and are stored as a Boolean that may be null. The
 * required flag is written both to the model and to every syntax element below the container's
 * parent that has the same field name, or the same group for radio buttons.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.FormFieldEventValue;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldRadiobuttonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IAtomFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IRequiredAtomFormFieldSyntax;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.RadioButtonObject;

/**
 * Handles changes of common properties of form fields.
 */
public class FormFieldCommonPropertiesCommand extends AbstractFormFieldCommand {
    /**
     * Constructs a fully initialized command for changing value of the given form field.
     * @param model model of the form field that should be changed
     * @param newValue new value of the property
     * @param propertyId the properties identifier
     */
    public FormFieldCommonPropertiesCommand(AbstractFormFieldObject model, Object newValue, Object propertyId) {
        super(model, newValue, propertyId);
    }

    /**
     * Undoes the command.
     */
    public void undo() {
        // mOldValue holds what the matching getter returned during redo, so each cast here matches
        // that getter's type. For the flag properties it is a Boolean, possibly null, not the
        // Integer code redo received.
        if ("NAME_PROPERTY".equals(mPropertyId)) {
            mModel.setName((String) mOldValue);
        }
        else if ("DESCRIPTION_PROPERTY".equals(mPropertyId)) {
            mModel.setDescription((String) mOldValue);
        }
        else if("HIDDEN_PROPERTY".equals(mPropertyId)) {
            mModel.setHidden((Boolean) mOldValue);
        }
        else if("READ_ONLY_PROPERTY".equals(mPropertyId)) {
            mModel.setReadonly((Boolean) mOldValue);
        }
        else if("PRINTABLE_PROPERTY".equals(mPropertyId)) {
            mModel.setPrintable((Boolean) mOldValue);
        }
        else if ("COLOR_PROPERTY".equals(mPropertyId)) {
            mModel.setColor((Color)mOldValue);
        }
        else if ("BORDER_COLOR_PROPERTY".equals(mPropertyId)) {
            mModel.setBorderColor((Color) mOldValue);
        }
        else if ("BACKGROUND_COLOR_PROPERTY".equals(mPropertyId)) {
            mModel.setBackgroundColor((Color) mOldValue);
        }
        else if ("ON_BLUR_PROPERTY".equals(mPropertyId)) {
            mModel.setOnBlur((String) mOldValue);
        }
        else if ("ON_FOCUS_PROPERTY".equals(mPropertyId)) {
            mModel.setOnFocus((String) mOldValue);
        }
        else if ("ON_FORMAT_PROPERTY".equals(mPropertyId)) {
            mModel.setOnFormat((String) mOldValue);
        }
        else if ("ON_MODIFY_PROPERTY".equals(mPropertyId)) {
            mModel.setOnModify((String) mOldValue);
        }
        else if ("ON_MOUSE_PRESSED_PROPERTY".equals(mPropertyId)) {
            mModel.setOnMousePressed((String) mOldValue);
        }
        else if ("ON_MOUSE_RELEASED_PROPERTY".equals(mPropertyId)) {
            mModel.setOnMouseReleased((String) mOldValue);
        }
        else if ("ON_CLICK_PROPERTY".equals(mPropertyId)) {
            mModel.setOnClick((String) mOldValue);
        }
        else if ("ON_VALIDATE_PROPERTY".equals(mPropertyId)) {
            mModel.setOnValidate((String) mOldValue);
        }
        else if ("EDITOR_VALUE_PROPERTY".equals(mPropertyId)) {
            mModel.setEditorValue((String) mOldValue);
        }
        else if ("APPLY_CHANGES_PROPERTY".equals(mPropertyId)) {
            mModel.setApplyChanges((ApplyChangesOption)mOldValue);
        }
        else if ("REQUIRED_PROPERTY".equals(mPropertyId)) {
            // This goes through the tree walk rather than only the model, so the syntax elements
            // that redo changed get their old flag back too.
            setRequiredOnAllFields((Boolean)mOldValue);
        }
    }
    
    @Override
    public void redo() {
        if ("NAME_PROPERTY".equals(mPropertyId)) {
            // Take over the required value of an existing form field with the new name
            if(!(mModel instanceof RadioButtonObject)) { // ensure the form field is not a RadioButton group
                // The search starts at the parent of the container syntax. The model still has its
                // old name at this point, so it can only find itself when the new name equals the
                // old one.
                IRequiredAtomFormFieldSyntax formField = findFormFieldByName(mModel.getContainerSyntax().getParent(), (String) mNewValue);
                // When a field with the target name exists, its required flag is copied first so
                // both fields with that name agree. Only the model changes here and the syntax
                // tree is left as it is.
                if(formField != null) {
                    mModel.setRequired(formField.getRequired());
                }
            }
            // Only the old name is saved, so undoing a rename does not bring back the required
            // flag copied above.
            mOldValue = mModel.getName();
            mModel.setName((String) mNewValue);
        }
        else if ("DESCRIPTION_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getDescription();
            String val = (String) mNewValue;
            // An empty description is stored as null, so a later undo of another change to this
            // field may bring back null rather than an empty string.
            mModel.setDescription(StringUtilities.isEmpty(val) ? null : val);
        }
        else if("HIDDEN_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getHidden();
            Integer i = (Integer) mNewValue;
            // The Integer code maps to three states: zero or less gives null (unset), 1 gives
            // true, and any other positive code gives false. For example, 2 is greater than 0 and
            // does not equal 1, so it gives false.
            mModel.setHidden(i.intValue() <= 0 ? null : mNewValue.equals(Integer.valueOf(1)) );
        }
        else if("READ_ONLY_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getReadonly();
            Integer i = (Integer) mNewValue;
            mModel.setReadonly(i.intValue() <= 0 ? null : mNewValue.equals(Integer.valueOf(1)) );
        }
        else if("PRINTABLE_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getPrintable();
            Integer i = (Integer) mNewValue;
            mModel.setPrintable(i.intValue() <= 0 ? null : mNewValue.equals(Integer.valueOf(1)) );
        }
        else if ("COLOR_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getColor();
            mModel.setColor((Color)mNewValue);
        }
        else if ("BORDER_COLOR_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getBorderColor();
            mModel.setBorderColor((Color)mNewValue);
        }
        else if ("BACKGROUND_COLOR_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getBackgroundColor();
            mModel.setBackgroundColor((Color)mNewValue);
        }
        else if ("ON_BLUR_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getOnBlur();
            // The model is only written when the value is a FormFieldEventValue. In any other case
            // mOldValue is still captured, so undo writes back the same value it already had.
            if (mNewValue instanceof FormFieldEventValue) {
                mModel.setOnBlur(((FormFieldEventValue)mNewValue).getValue());
            }
        }
        else if ("ON_FOCUS_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getOnFocus();
            if (mNewValue instanceof FormFieldEventValue) {
                mModel.setOnFocus(((FormFieldEventValue)mNewValue).getValue());
            }
        }
        else if ("ON_FORMAT_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getOnFormat();
            if (mNewValue instanceof FormFieldEventValue) {
                mModel.setOnFormat(((FormFieldEventValue)mNewValue).getValue());
            }
        }
        else if ("ON_MODIFY_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getOnModify();
            if (mNewValue instanceof FormFieldEventValue) {
                mModel.setOnModify(((FormFieldEventValue)mNewValue).getValue());
            }
        }
        else if ("ON_MOUSE_PRESSED_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getOnMousePressed();
            if (mNewValue instanceof FormFieldEventValue) {
                mModel.setOnMousePressed(((FormFieldEventValue)mNewValue).getValue());
            }
        }
        else if ("ON_MOUSE_RELEASED_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getOnMouseReleased();
            if (mNewValue instanceof FormFieldEventValue) {
                mModel.setOnMouseReleased(((FormFieldEventValue)mNewValue).getValue());
            }
        }
        else if ("ON_CLICK_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getOnClick();
            if (mNewValue instanceof FormFieldEventValue) {
                mModel.setOnClick(((FormFieldEventValue)mNewValue).getValue());
            }
        }
        else if ("ON_VALIDATE_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getOnValidate();
            if (mNewValue instanceof FormFieldEventValue) {
                mModel.setOnValidate(((FormFieldEventValue)mNewValue).getValue());
            }
        }
        else if ("EDITOR_VALUE_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getEditorValue();
            // Values that are not a String leave the model unchanged, but mOldValue is still
            // recorded.
            if (mNewValue instanceof String) {
                mModel.setEditorValue((String)mNewValue);
            }
        }
        else if ("APPLY_CHANGES_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getApplyChanges();
            if (mNewValue instanceof ApplyChangesOption) {
                mModel.setApplyChanges((ApplyChangesOption)mNewValue);
            }
        }
        else if ("REQUIRED_PROPERTY".equals(mPropertyId)) {
            mOldValue = mModel.getRequired();
            Integer i = (Integer) mNewValue;
            // Same mapping as the flag properties above: 0 gives null, 1 gives true, and 3 gives
            // false.
            Boolean required = i.intValue() <= 0 ? null : mNewValue.equals(Integer.valueOf(1));
            setRequiredOnAllFields(required);
        }        
    }

    /**
     * Sets the required flag on the model and writes it into every matching syntax element below
     * the container's parent, so all fields with this name or group stay consistent.
     */
    private void setRequiredOnAllFields(Boolean required) {
        // The model is updated before the syntax tree. The value may be null, and null is passed
        // through to both.
        mModel.setRequired(required);
        String fieldName = null;
        // Radio buttons are matched by group because setFormFieldByName reads the group, not the
        // name, from radio button syntax elements.
        if(mModel instanceof RadioButtonObject) { // must use 'group' name instead of name !
            fieldName = ((RadioButtonObject)mModel).getGroup();
        }
        else {
            fieldName = mModel.getName();
        }
        // A null fieldName makes the walk do nothing, so only the model itself changes.
        setFormFieldByName(mModel.getContainerSyntax().getParent(), required, fieldName);
    }

    /**
     * This walks the tree depth first from root. A node whose name or group equals fieldName is
     * updated and its children are not visited. Every other node passes the call on to each of its
     * children.
     */
    private void setFormFieldByName(ISyntaxElement root, Boolean required, String fieldName) {
        if(fieldName != null) { // no name possible for button form fields
            String foundName = null;
            // The radio button check has to come before the general form field check, so that
            // radio buttons are compared by group.
            if(root instanceof AtomFormFieldRadiobuttonSyntax) {
                foundName = ((AtomFormFieldRadiobuttonSyntax)root).getGroup();
            }
            else if(root instanceof IAtomFormFieldSyntax) {
                foundName = ((IAtomFormFieldSyntax)root).getName();
            }
            // Nodes that are not form fields have a null foundName and so are always searched
            // further down. A matching node that has no required attribute is skipped together
            // with all of its children.
            if (foundName != null && foundName.equals(fieldName)) {
                if(root instanceof IRequiredAtomFormFieldSyntax) { // only form fields with 'required' attribute
                    ((IRequiredAtomFormFieldSyntax)root).setRequired(required);
                }
            }
            else {
                // look into children
                int cnt = root.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    setFormFieldByName(root.getChild(i), required, fieldName);
                }
            }
        }
    }

    /**
     * This returns the first match in depth-first order, comparing names only, or null when
     * fieldName is null or nothing matches.
     */
    private IRequiredAtomFormFieldSyntax findFormFieldByName(ISyntaxElement root, String fieldName) {
        if(fieldName != null) { // no name possible for button form fields
            String foundName = null;
            if(root instanceof IAtomFormFieldSyntax) {
                foundName = ((IAtomFormFieldSyntax)root).getName();
            }
            // A name match that cannot hold a required flag returns null for its own branch
            // without searching its children, and the loop in the caller then moves on to the next
            // sibling.
            if (foundName != null && foundName.equals(fieldName)) {
                if(root instanceof IRequiredAtomFormFieldSyntax) { // only form fields with 'required' attribute
                    return (IRequiredAtomFormFieldSyntax)root;
                }
            }
            else {
                // look into children
                int cnt = root.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    // stop at the first match
                    IRequiredAtomFormFieldSyntax result = findFormFieldByName(root.getChild(i), fieldName);
                    // A null result only means this branch held no match, so the search goes on
                    // with the next child.
                    if(result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }
}
