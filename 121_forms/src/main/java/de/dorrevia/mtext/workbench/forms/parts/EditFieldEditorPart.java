/*
 * Connects an edit-field form object to the property sheet. Reads map model values to editor
 * values. Writes execute a command at once for the known properties and then pass every property
 * on to the superclass as well. Optional Booleans are shown as three-state choices, and the text
 * is converted between stored escaped line breaks and real ones.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.forms.model.EditFieldObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.EditFieldCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetFormFieldTextCommand;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * EditPart to view <code>EditFieldObjects</code>.
 *
 */
public class EditFieldEditorPart extends AbstractFormFieldEditorPart {
	/**
	 * Erzeugt ein Editpart für das Editpart Model.
	 */
	public EditFieldEditorPart(SimpleObject model) {
		super(model);
	}

	/**
	 * Gibt alle Eigenschaften des Feldes zurück, welche im Eigenschaftendialog
	 * angezeigt werden sollen.
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.EditFieldPropertyDescriptors.INSTANCE.getPropertyDescriptors();

		setupMutablePropertyDescriptors(propertyDescriptors);
		return propertyDescriptors;
	}

	/**
	 * Gibt die Eigenschaftswerte für eine Eigenschaft zurück.
	 */
	@Override
	public Object getPropertyValue(Object id) {
		EditFieldObject model = (EditFieldObject) getModel();

		if ("HORIZ_ALIGN_PROPERTY".equals(id)) {
			Integer alignment = model.getAlignment();
			// An unset alignment is reported as -1.
			return alignment == null ? -1 : alignment.intValue();
		}
		if ("MULTI_LINE_PROPERTY".equals(id)) {
			Boolean multiline = model.getMultiline();
			// Unset maps to 0, true to 1 and false to 2, because the -1/0/1 code is shifted up by
			// one. The same encoding is used for the other Boolean properties below.
			return (multiline == null ? -1 : multiline.booleanValue() ? 0 : 1) + 1;
		}
		if ("DO_NOT_SCROLL_PROPERTY".equals(id)) {
			Boolean doNotScroll = model.getDoNotScroll();
			return (doNotScroll == null ? -1 : doNotScroll.booleanValue() ? 0 : 1) + 1;
		}
		if ("MAX_LENGTH_PROPERTY".equals(id)) {
			Integer maxLength = model.getMaxLength();
			return propertyToEditor(id, maxLength);
		}
		if ("TEXT_PROPERTY".equals(id)) {
			// The active editor's file is handed to the auto-complete value. A missing page,
			// editor or file adapter leaves it null.
			IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
			IEditorPart activeEditor = activePage == null ? null : activePage.getActiveEditor();
			IFile editedFile = activeEditor == null ? null : (IFile) activeEditor.getEditorInput().getAdapter(IFile.class);
			String text = model.getText();
			if (text != null) {
				// Stored text keeps line breaks as a backslash followed by n; for editing they are
				// replaced with the system line separator.
				text = text.replace("\\n", Constants.getSystemLineSeparator());
			}
			return new AutoCompleteTextPropertyValue(text == null ? "" : text, model.getElement(), editedFile);
		}
		if("FORM_FIELD_FONT_PROPERTY".equals(id))
		{
			return model.getFont();
		}
		if("TRANSPARENT_PROPERTY".equals(id)) 
		{
			Boolean value = model.getTransparent();
			return (value == null ? -1 : value.booleanValue() ? 0 : 1) + 1;
		}
		if("COMB_PROPERTY".equals(id)) 
		{
			Boolean value = model.getComb();
			return (value == null ? -1 : value.booleanValue() ? 0 : 1) + 1;
		}
		if("COUNTED_MAX_LENGTH_PROPERTY".equals(id))
		{
			// The counted default max length, or an empty string when the helper falls back to its
			// default.
			return getPrimaryValueOrDefault(model.countDefaultMaxLength(), "");
		}

		return super.getPropertyValue(id);
	}

	/**
	 * Setzt den Eigenschaftswert für eine Eigenschaft.
	 */
	@Override
	public void setPropertyValue(Object id, Object value) {
		EditFieldObject model = (EditFieldObject) getModel();

		if ("MAX_LENGTH_PROPERTY".equals(id)) {
			EditFieldCommand command = new EditFieldCommand(model, editorToProperty(id, value), id);
			command.execute();
		}
		else if ("TEXT_PROPERTY".equals(id)) {
			// Line breaks are escaped back to backslash-n and carriage returns dropped, so
			// "a\r\nb" and "a\nb" both store as a, backslash, n, b. A null value changes nothing
			// here.
			if (value != null) {
				String text = ((AutoCompleteTextPropertyValue) value).getText();
				StringBuilder escaped = new StringBuilder();
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					if (c == '\n') {
						escaped.append("\\n");
					}
					else if (c == '\r') {
						// Skip windows line seperator
					}
					else {
						escaped.append(c);
					}
				}
				SetFormFieldTextCommand cmd = new SetFormFieldTextCommand(model, escaped.toString());
				cmd.execute();
			}
		}
		/* falls die EditFieldObject verändert werden sollen, muss dies hier eingefügt werden */
		else if ("HORIZ_ALIGN_PROPERTY".equals(id) ||
				"MULTI_LINE_PROPERTY".equals(id) ||
				"DO_NOT_SCROLL_PROPERTY".equals(id) ||
				"FORM_FIELD_FONT_PROPERTY".equals(id) || 
				"TRANSPARENT_PROPERTY".equals(id) ||
				"COMB_PROPERTY".equals(id)) {
			EditFieldCommand command = new EditFieldCommand(model, value, id);
			command.execute();
		}
		// The superclass receives every id, including those already handled above.
		super.setPropertyValue(id, value);
	}
	
	/**
	 * Checks if parts is transparent.
	 * @return <code>true</code> if part is transparent otherwise <code>false</code>.
	 */
	@Override
	protected boolean isTransparent()
	{
		EditFieldObject model = (EditFieldObject) getModel();
		Boolean transparent = model.getTransparent();

		// An unset transparency counts as not transparent.
		if(transparent != null && transparent) {
			return true;
		}
		else {
			return false;
		}
		
	}
}
