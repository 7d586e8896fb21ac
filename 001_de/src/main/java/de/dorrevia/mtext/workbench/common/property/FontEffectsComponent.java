package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Implements a subcomponent of the font properties dialog allowing to control font effect style settings. This
 * subcomponent provides the font effects checkboxes portion of the {@link FontSelectionDialog}.
 * 
 */
public class FontEffectsComponent extends FontDialogComponent {
	private final ArrayList<Button> mButtons = new ArrayList<Button>();

	public FontEffectsComponent(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout());
		createButtonGroup(this);
	}

	private void createButtonGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setText(Messages.getString("FontEffectsComponent.Label"));

		// the button data holds the font style bit toggled by the checkbox
		createButton(group, Messages.getString("FontEffectsComponent.Underline"), 4);
		createButton(group, Messages.getString("FontEffectsComponent.Inverse"), 8);
		createButton(group, Messages.getString("FontEffectsComponent.Strikeout"), 256);
		createButton(group, Messages.getString("FontEffectsComponent.Subscript"), 32);
		createButton(group, Messages.getString("FontEffectsComponent.Superscript"), 64);
		createButton(group, Messages.getString("FontEffectsComponent.Bookmark"), 128);
		createButton(group, Messages.getString("FontEffectsComponent.Hidden"), 1024);
		createButton(group, Messages.getString("FontEffectsComponent.DisableLinebreaks"), 2048);
	}

	/**
	 * Each styleBit must be a distinct single bit. getFontStyle adds the bits up, so a repeated
	 * bit would carry into another flag.
	 */
	private void createButton(Composite parent, String caption, int styleBit) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(caption);
		button.setData(Integer.valueOf(styleBit));

		mButtons.add(button);

		button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection is handled like a normal selection, so activating a checkbox
				// from the keyboard also notifies listeners.
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				fireValueChanged();
			}
		});
	}

	/**
	 * Returns the current settings of the font style flags bit vector corresponding to the currently selected buttons
	 * of this dialog.
	 */
	public int getFontStyle() {
		// Holds only the effect bits owned by these checkboxes. The caller merges them with other
		// style bits. For example, Underline plus Hidden gives 4 + 1024 = 1028.
		int result = 0;
		for (int i = 0; i < mButtons.size(); i++) {
			Button button = mButtons.get(i);
			if (button.getSelection()) {
				Integer bit = (Integer) button.getData();
				result += bit.intValue();
			}
		}
		return result;
	}

	/**
	 * Sets the given font style flags bit vector by activating-deactivating the corresponding buttons in this dialog.
	 */
	public void setFontStyle(int style) {
		for (int i = 0; i < mButtons.size(); i++) {
			Button button = mButtons.get(i);
			Integer bit = (Integer) button.getData();
			// Bits with no matching checkbox are ignored. The caller may pass the full style word,
			// including bits owned by other components.
			button.setSelection((bit.intValue() & style) > 0);
		}
	}
}
