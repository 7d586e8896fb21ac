/*
 * Builds a font chooser from name, style, size and effects components plus a preview, and turns
 * their current settings into a new FontInformation. Each of the four editing components reports
 * changes to one shared listener, which rebuilds the font and hands it to the preview. An initial
 * font given through setInitialContent is pushed into the components after they are created. On
 * OK, computeResult stores the built font as the dialog's single result.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Implements the Dialog which allows to modify the settings of font properties of a {@link ISyntaxElement}.
 * <p>
 * The Dialog contains the following components :
 * <ul>
 * <li>List of Font Names</li>
 * <li>List of Font Styles</li>
 * <li>Font Size</li>
 * <li>Font Effects</li>
 * <li>Preview Components</li>
 * </ul>
 * The component distribution on the dialog is handled by specific <em>FontDialogComponents</em>, each controlling a
 * separate area of the UI. These components are {@link #mFontNameComponent}, {@link #mFontStyleComponent},
 * {@link #mFontSizeComponent}, {@link #mFontEffectsComponent} and {@link #mFontPreviewComponent}.
 * 
 */
public class FontSelectionDialog extends SelectionStatusDialog {
	/**
	 * This field is only read inside createDialogArea, so it must be set before open() builds the
	 * dialog area.
	 */
	private FontInformation mInitialContent;

	private FontNameSelectionComponent mFontNameComponent;
	private FontStyleSelectionComponent mFontStyleComponent;
	private FontSizeSelectionComponent mFontSizeComponent;
	private FontEffectsComponent mFontEffectsComponent;
	private FontPreviewComponent mFontPreviewComponent;

	private final FontDialogComponent.ValueChangedListener mChangeListener;

	public FontSelectionDialog(Shell parent) {
		super(parent);
		setTitle(Messages.getString("FontSelectionDialog.title"));
		setShellStyle(SWT.DIALOG_TRIM);
		
		mChangeListener = new FontDialogComponent.ValueChangedListener() {
			public void valueChanged(Composite sender) {
				// The preview is created after the other components, so this guard skips updates
				// until it exists.
				if(mFontPreviewComponent != null)
					mFontPreviewComponent.setSelectedFont(getSelectedFont());
			}
		};
	}

	protected void computeResult() {
		FontInformation result = getSelectedFont();
		setResult(Collections.singletonList(result));
	}

	private FontInformation getSelectedFont() {
		FontInformation result = new FontInformation();

		String fontName = mFontNameComponent.getFontName();
		
		// The single chosen name fills all three font name slots.
		result.setFontNames(fontName,fontName,fontName);
		result.setPointSize(mFontSizeComponent.getFontSize());
		
		// The two style bit vectors are added together. For example, underline and strikeout in
		// the effects component contribute 4 + 256 = 260 on top of the style component's bits.
		int fontStyle =
			mFontStyleComponent.getFontStyle() +
			mFontEffectsComponent.getFontStyle();
		
		result.setStyle(fontStyle);

		return result;
	}

	protected Control createDialogArea(Composite parent) {
		Composite result = (Composite) super.createDialogArea(parent);

		// These casts require the superclass dialog area to use GridData and a GridLayout.
		GridData layoutData = (GridData) result.getLayoutData();
		layoutData.widthHint = 430;
		layoutData.heightHint = 355;
		layoutData.verticalIndent = 0;

		GridLayout layout = (GridLayout) result.getLayout();
		// With four columns, the name, style, size and effects components fill the first row. The
		// preview starts the second row and spans two columns.
		layout.numColumns = 4;
		layout.verticalSpacing = 2;

		createFontNameComponent(result);
		createFontStyleComponent(result);
		createFontSizeComponent(result);
		createEffectsComponent(result);
		createFontPreviewComponent(result);
		
		// This must run after every component exists, because initValues writes into all of them.
		// Each setter may fire the change listener and refresh the preview.
		initValues(mInitialContent);

		return result;
	}

	private void createFontNameComponent(Composite parent) {
		mFontNameComponent = new FontNameSelectionComponent(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.widthHint = 180;
		mFontNameComponent.setLayoutData(layoutData);
		mFontNameComponent.addValueChangedListener(mChangeListener);
	}

	private void createFontStyleComponent(Composite parent) {
		mFontStyleComponent = new FontStyleSelectionComponent(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		layoutData.widthHint = 100;
		mFontStyleComponent.setLayoutData(layoutData);
		mFontStyleComponent.addValueChangedListener(mChangeListener);
	}

	private void createFontSizeComponent(Composite parent) {
		mFontSizeComponent = new FontSizeSelectionComponent(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		layoutData.widthHint = 70;
		layoutData.minimumWidth = 70;
		mFontSizeComponent.setLayoutData(layoutData);
		mFontSizeComponent.addValueChangedListener(mChangeListener);
	}

	private void createEffectsComponent(Composite parent) {
		mFontEffectsComponent = new FontEffectsComponent(parent, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.minimumHeight = 170;
		layoutData.heightHint = 170;
		
		mFontEffectsComponent.setLayoutData(layoutData);
		mFontEffectsComponent.addValueChangedListener(mChangeListener);

	}

	private void createFontPreviewComponent(Composite parent) {
		mFontPreviewComponent = new FontPreviewComponent(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.minimumHeight = 170;
		layoutData.heightHint = 170;
		layoutData.horizontalSpan = 2;
		mFontPreviewComponent.setLayoutData(layoutData);
	}

	/**
	 * Allows to pass in an initial font information object to be shown in this dialog.
	 */
	public void setInitialContent(FontInformation value) {
		mInitialContent = value;
	}

	private void initValues(FontInformation value) {
		if (value != null) {
			mFontNameComponent.setFontName(null, value.getFontName());
			// The effects component checks each of its buttons whose bit is set in the style. Bits
			// it has no button for are ignored there.
			mFontEffectsComponent.setFontStyle(value.getStyle());
			mFontStyleComponent.setFontStyle(null, value.getStyle());
			mFontSizeComponent.setFontSize(null, value.getPointSize());
		}
	}
}
