package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.IChangeNotifierWidget;
import de.dorrevia.mtext.editor.device.IComboBox;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.ITextWidget;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.Localizator;

import java.util.Iterator;

/**
 * Message dialog with one input field below the message; OK stays disabled while the field is
 * empty.
 */
public class GenericInputDialog extends GenericMessageDialog implements IInputDialog {

	enum FieldType {
		TEXT,
		PASSWORD,
		COMBOBOX
	};

	protected IControl mEditField;

	/**
	 * input dialog with a text input field.
	 * @param factory the widget factory for creating the widgets.
	 * @param localizator the localizator for getting the message strings.
	 * @param buttons the buttons the dialog has.
	 * @param validator Optional validator for the entered text 
	 */
	GenericInputDialog(WidgetFactory factory, IComposite parent, 
			Localizator localizator, String helpId, 
			int buttons, IValueChangedListener validator) 
	{
		this(factory, parent, localizator, helpId, buttons, FieldType.TEXT, null, validator);
	}

	/**
	 * input dialog with specified input field type and initial values.
	 * @param factory the widget factory for creating the widgets.
	 * @param localizator the localizator for getting the message strings.
	 * @param buttons the buttons the dialog has.
	 * @param fieldType the type of field to use for the input.
	 * @param values optional values to add to the input field if a combobox. First value is selected.
	 * @param validator Optional validator for the entered text 
	 */
	GenericInputDialog(WidgetFactory factory, IComposite parent, 
			Localizator localizator, String helpId, 
			int buttons, FieldType fieldType, Iterator<String> values, IValueChangedListener validator) 
	{
		super(factory, parent, localizator, helpId, buttons);
		final IDialog dialog = getDialog();
		// For COMBOBOX, values must not be null; an empty iterator leaves the initial text null.
		switch (fieldType) {
		case TEXT:
			mEditField = factory.newEditField(dialog);
			break;
		case PASSWORD:
			mEditField = factory.newPasswordField(dialog);
			break;
		case COMBOBOX:
			mEditField = factory.newComboBox(dialog);
			IStrings items = ((IComboBox) mEditField).getItems();
			String first = null;
			while (values.hasNext()) {
				String value = values.next();
				// The first value becomes the initial text.
				if (first == null) {
					first = value;
				}
				items.add(value);
			}
			((IComboBox) mEditField).setText(first);
			break;
		}
		
		if (validator != null) {
			((IChangeNotifierWidget) mEditField).addValueChangeListener(validator);
		}
		((IChangeNotifierWidget) mEditField).addValueChangeListener(createChangeListener());
		mEditField.layout(3, 1, null, 15);
		
		dialog.setInitialFocus(mEditField);
		// OK is enabled only while the field holds text, including an initial combo box value.
		String initialText = ((ITextWidget) mEditField).getText();
		enableOkButton(initialText != null && initialText.length() > 0);
	}

	private void enableOkButton(boolean enable) {
		// Falls back to button 2 when there is no button 1; with neither, nothing is changed.
		IButton okButton = findButton(1);
		if (okButton == null) {
			// fall back to button 2
			okButton = findButton(2);
		}
		if (okButton != null) {
			okButton.setEnabled(enable);
		}
	}

	private IValueChangedListener createChangeListener() {
		return new IValueChangedListener() {
			@Override
			public boolean beforeChange(IWidget sender, String current, 
					int replaceFrom, int replaceCount, String insertion) 
			{
				// Accepts every edit; this listener only reacts after the change.
				return true;
			}
			
			@Override
			public void valueChanged(IWidget sender, String newValue) {
				// A null or empty value disables OK again.
				enableOkButton(newValue != null && newValue.length() > 0);
			}
		};
	}

	@Override
	IDialog createDialog(WidgetFactory factory, IComposite parent) {
		IDialog result = factory.newDialog(parent);
		mIcon = factory.newImage(result);
		mIcon.layout(1, 1, null, 5);
		mIcon.layout(0, 1, null, 5);
		result.setResizable(false);
		setType(result, mType);
		return result;
	}
	
	@Override
	int createButtons(WidgetFactory factory, IComposite parent) {
		return createButtons(factory, parent, false);
	}

	@Override
	public String getText() {
		// Every field type created in the constructor is used here as an ITextWidget.
		return ((ITextWidget) mEditField).getText();
	}

	@Override
	public void setText(String value) {
		((ITextWidget) mEditField).setText(value);
	}

	@Override
	public void setMessage(String message) {
		setMessageValue(message);
		// The field is placed 5 pixels below the last message line; with no lines it keeps its
		// constructor layout.
		int cnt = getLineCount();
		if (cnt > 0) {
			ILabel lastLabel = getLabel(cnt - 1);
			mEditField.layout(0, 2, lastLabel, 5);
			mEditField.layout(1, 3, lastLabel, 0);
			lastLabel.setFocusControl(mEditField);
		} 
		adjustDialogSize();
	}

	@Override
	public void setDefaultButton(int button) {
		mDefaultButton = button;
		IButton buttonControl = findButton(button);
		getDialog().setDefaultClickable(buttonControl);
	}

	@Override
	int requiredHeight() {
		// The extra 5 matches the gap between the message and the field.
		return super.requiredHeight() + mEditField.getHeight() + 5;
	}

}
