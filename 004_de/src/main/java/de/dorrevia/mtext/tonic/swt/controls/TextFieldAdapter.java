package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.util.StringUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Adapter class for the SWT Text component.
 */
class TextFieldAdapter extends SWTFieldAdapter<Text, String> {

	/**
	 * Creates a TextFieldAdapter for a single line text widget.
	 */
	public TextFieldAdapter(DataNode dataNode, Composite parent) {
		this(dataNode, parent, false, false, null, null, false);
	}

	/**
	 * Creates a TextFieldAdapter with the given framework settings.
	 * @param dataNode The data node (the "value" part) of the field.
	 * @param parent The composite to create the field in.
	 * @param multiline True if the field should have multiple lines.
	 * @param password True if the field should be used for entering passwords.
	 * @param align The alignment of the text.
	 * @param maxLen The maximum length of characters allowed in the field.
	 * @param readOnly True if the field is marked as only readable.
	 */
	public TextFieldAdapter(DataNode dataNode, Composite parent, boolean multiline, boolean password, Align align, Integer maxLen, boolean readOnly) {
		// SWT style bits are fixed at creation; needRecreate detects when they no longer match the
		// view.
		super(dataNode, new Text(parent, computeStyle(multiline, password, align, readOnly)));
		getControl().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Only if the Field is modifieable and connected to the DataNode
				// we can update our value
				if (isEditEnabled()) {
					setValue(getControl().getText());
				}				}
		});
		// A null maxLen leaves the control's default limit.
		if (maxLen != null)
			getControl().setTextLimit(maxLen);

		refreshEditable();
	}

	private static int computeStyle (boolean multiline, boolean password, Align align, boolean readOnly) {
		int result;
		// The password flag is ignored for multiline fields.
		if (multiline) {
			result = SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL;
		} else {
			if (password)
				result = SWT.BORDER | SWT.SINGLE | SWT.PASSWORD;
			else
				result = SWT.BORDER | SWT.SINGLE;
		}
		if (readOnly)
			result |= SWT.READ_ONLY;
		// LEFT and null add no alignment bit.
		if(align != null) {
			switch (align) {
			case CENTER:
				result |= SWT.CENTER;
				break;
				
			case RIGHT:
				result |= SWT.RIGHT;
				break;
			}
		}
		return result;
	}

	@Override
	protected void applyValue(Text widget, String value) {
		String text = widget.getText();
		// Skips setText when the text is equal, since setText fires a modify event.
		if (!StringUtilities.equals(text, value))
			widget.setText(value);
	}

	@Override
	protected String toEditorValue(Object value) {
		// Null becomes an empty string.
		if (value instanceof String)
			return (String) value;
		else
			return (value == null) ? "" : value.toString();
	}

	@Override
	protected void applyDescription(Text widget, String value) {
		widget.setMessage(value);
	}

	@Override
	public boolean needRecreate(InlineFieldView view) {
		// Returns true as soon as any view property disagrees with the control's style bits.
		int controlStyle = getControl().getStyle();

		// Values which don't change in later appliances.
		boolean changed = false;
		Boolean multiline = view.getProperty(PDFTextFieldProperties.MULTILINE);
		// MULTILINE and PASSWORD must be non-null; unboxing null throws NullPointerException.
		changed = changed || multiline ^ ((controlStyle & SWT.MULTI) != 0);
		Boolean password = view.getProperty(PDFTextFieldProperties.PASSWORD);
		changed = changed || password ^ ((controlStyle & SWT.PASSWORD) != 0);
		if (isEditEnabled()) {
			// Values which don't change in later appliances.
			Boolean readOnly = Boolean.TRUE.equals(view.getProperty(PDFFieldProperties.READ_ONLY));
			changed = changed || readOnly ^ ((controlStyle & SWT.READ_ONLY) != 0);
		}
		Align align = view.getProperty(PDFTextFieldProperties.ALIGN);
		if (align != null) {
			switch (align) {
			case LEFT:
				changed = changed || (controlStyle & SWT.LEFT) == 0;
				break;
			case RIGHT:
				changed = changed || (controlStyle & SWT.RIGHT) == 0;
				break;
			case CENTER:
				changed = changed || (controlStyle & SWT.CENTER) == 0;
				break;
			}
		} else
			changed = changed || (controlStyle & SWT.LEFT) == 0;

		return changed;
	}

	@Override
	public void setDataNode(DataNode dataNode) {
		super.setDataNode(dataNode);
		// Editability follows the node: a new or null node switches editing on or off.
		refreshEditable();
	}

	private void refreshEditable() {
		boolean editEnabled = isEditEnabled();
		getControl().setEditable(editEnabled);
	}

	/**
	 * The field is editable exactly when a data node is attached.
	 */
	private boolean isEditEnabled() {
		DataNode dataNode = getDataNode();
		if(dataNode != null) {
			return true;
		}
		return false;
	}
}
