/*
 * SWT Text that shows gray placeholder text from a supplier whenever it is empty, and can
 * optionally offer variable content proposals. isShowingDefaultText records whether the current
 * text is the placeholder. The focus listener, the modify listener, setDefaultText and refresh all
 * turn that flag and the text color on or off. While the placeholder is shown, getText returns the
 * supplier's text, not an empty string.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;

import java.util.function.Supplier;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * SWT Text with default text and content proposal mechanism.
 *
 */

public class VCSConfigTextField extends Text {
	private Supplier<String> defaultTextSupplier;
	private boolean isShowingDefaultText = false;
	private Color defaultTextColor;
	private Color normalTextColor;

	public VCSConfigTextField(Composite parent, int textAttributes, VCSConfigVariableResolver resolver, boolean variables) {
		super(parent, textAttributes);
		if (variables) {
			new VCSConfigContentProposalProvider(this, resolver);
		}
		init();
	}
	private void init() {
		Display device = getDisplay();

		defaultTextColor = new Color(device, 150, 150, 150);
		// The foreground is captured before the placeholder is first shown, so it is the normal
		// text color.
		normalTextColor = getForeground();
		addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				if (isShowingDefaultText) {
					setForeground(normalTextColor);
					// The placeholder text stays in the field. Selecting all of it after the focus
					// event means typing replaces it.
					Display.getCurrent().asyncExec(() -> selectAll());
					isShowingDefaultText = false;
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				// Leaving the field empty, or with text equal to the placeholder, shows the
				// placeholder again.
				if (getText().isEmpty() 
						|| (defaultTextSupplier != null && getText().equals(defaultTextSupplier.get()))) {
					showDefaultText();
				}
			}
		});
		this.addModifyListener(e -> {
			// Handles programmatic setText("") while unfocused. showDefaultText sets the flag
			// before calling setText, so the modify event it fires does not recurse.
			// Any other text set while the placeholder is shown replaces the placeholder.
			if (isShowingDefaultText && defaultTextSupplier != null
					&& !this.getText().equals(defaultTextSupplier.get())) {
				isShowingDefaultText = false;
				setForeground(normalTextColor);
			}
			if (!this.isFocusControl() && !isShowingDefaultText) {
				if (this.getText().isEmpty()) {
					showDefaultText();
				}
			}
		});
		// At construction no supplier has been set yet, so this does nothing until setDefaultText
		// is called.
		showDefaultText();
	}
	
	public void setDefaultText(Supplier<String> dts) {
		this.defaultTextSupplier = dts;
		
		// If the placeholder is already showing, calling this again switches it to the new
		// supplier's text.
		if (getText().isEmpty() || isShowingDefaultText) {
			showDefaultText();
		}
	}

	private void showDefaultText() {
		if (defaultTextSupplier != null) {
			isShowingDefaultText = true;
			setText(defaultTextSupplier.get());
			setForeground(defaultTextColor);
		} 
	}
	@Override
	protected void checkSubclass() {
		// empty: to allow subclassing.
	}
	
	public void refresh() {
		if (getText().isEmpty() || isShowingDefaultText) {
			showDefaultText();
		} 
	}
}
