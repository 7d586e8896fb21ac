/*
 * Draws a sample string in the font described by the current FontInformation, and repaints it each
 * time setSelectedFont stores a new value. On every paint it resolves the native font name and
 * builds a temporary SWT Font and TextLayout. It then draws the text vertically centred and
 * disposes both objects. Nothing is drawn while no font has been set.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Implements a subcomponent of the font properties dialog which shows a preview of the currently selected properties.
 * This subcomponent provides the font preview portion of the {@link FontSelectionDialog}.
 * 
 */
public class FontPreviewComponent extends Composite {
	private static final String PREVIEW_TEXT = "Aa Bb Cc 123";
	Composite mPreviewText;
	FontInformation mSelectedFont;

	public FontPreviewComponent(Composite parent,int style) {
		super(parent,style);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginTop = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 0;
		setLayout(layout);

		createPreviewGroup(this);
	}

	private void createPreviewGroup(Composite parent) {
		Group group = new Group(parent,SWT.NONE);
		group.setText(Messages.getString("FontPreviewComponent.Caption"));
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		group.setLayout(layout);
		GridData layoutData = new GridData(SWT.FILL,SWT.FILL,true,true);
		group.setLayoutData(layoutData);
		
		mPreviewText = new Composite(group,SWT.NONE);
		mPreviewText.setLayoutData(layoutData);
		mPreviewText.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				TextLayout textLayout = new TextLayout(e.display);
				try {
					FontInformation selectedFont = mSelectedFont;
					if (selectedFont != null) {
						String mtextName = selectedFont.getMTextName();
						// The mtext name is looked up in the UI alias map. If it has no alias, it
						// is used directly as the native name.
						String nativeName = UI.getInstance().getFontNameAliases().get(mtextName);
						if (nativeName == null) nativeName = mtextName;
						
						int style = SWT.NONE;
						// SWT.BOLD is 1 and SWT.ITALIC is 2, so bold italic gives style 3.
						if(selectedFont.isBold()) style++;
						if(selectedFont.isItalic()) style += 2;
	
						double pointSize = selectedFont.getPointSize();
						// Subscript and superscript are previewed at half size and truncated by
						// the int cast, so 11 points becomes 5.5 and then 5.
						if (selectedFont.isSubscript() || selectedFont.isSuperscript())
							pointSize = pointSize / 2.0;
						
						// The font is created on each paint and disposed in the finally block, so
						// no native font handle outlives the paint event.
						Font font = new Font(mPreviewText.getDisplay(), nativeName, (int)pointSize, style);
						try {
							TextStyle textStyle = new TextStyle(font,mPreviewText.getForeground(),mPreviewText.getBackground());
							if(selectedFont.isUnderlined())
								textStyle.underline = true;
							
							textLayout.setText(PREVIEW_TEXT);
							textLayout.setStyle(textStyle,0,PREVIEW_TEXT.length());
		
							Rectangle layoutBounds = textLayout.getBounds();
							Rectangle bounds = mPreviewText.getBounds();
		
							// Text starts 10 pixels from the left. For example, a 60-pixel-high
							// area with 20-pixel-high text gives y = 20.
							textLayout.draw(e.gc,10,(bounds.height - layoutBounds.height) / 2);
						}
						finally {
							font.dispose();
						}
					}
				}
				finally {
					textLayout.dispose();
				}
			}
		});
	}
	/**
	 * The redraw schedules a paint that reads mSelectedFont. A null value leaves the area undrawn.
	 */
	void setSelectedFont(FontInformation selectedFont) {
		mSelectedFont = selectedFont;
		mPreviewText.redraw();
	}
}
