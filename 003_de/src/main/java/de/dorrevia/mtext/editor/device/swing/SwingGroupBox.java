/*
 * Provides a group-box composite backed by a Swing panel. Created without an existing component,
 * it builds a double-buffered JPanel with a titled border, and the caption and title font are read
 * and written through that border. Wrapping an existing JPanel creates no border, so the caption
 * getter then returns null and the caption setter does nothing.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IGroupBox;
import de.dorrevia.mtext.editor.ui.dialog.TitledBorderWithMnemonics;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class SwingGroupBox extends SwingComposite implements IGroupBox
{	
	private TitledBorderWithMnemonics mBorder;
	
	SwingGroupBox(IComposite parent)
	{
		this(null, parent);
	}
	
	SwingGroupBox(Object createForComponent, IComposite parent)
	{
		super(createForComponent, parent);
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.device.swing.SwingControl#initialize(java.awt.Component)
	 */
	void initialize(Component swingComponent)
	{
		super.initialize(swingComponent);
	}

	/**
	 * One layer above JLayeredPane.PALETTE_LAYER, the layer that SwingImage reports for its
	 * controls.
	 */
	private static final Integer CONTROL_LAYER = Integer.valueOf(JLayeredPane.PALETTE_LAYER.intValue() + 1);
    
    Integer getControlLayer() {
        return CONTROL_LAYER;
    }
	
	protected void initializeControls(Object createForComponent)
	{
		if (createForComponent == null) {
			mSwingControl = new JPanel(true);
			// The border starts with an empty title and takes its font from the control's current
			// device font, converted through the shared font cache.
			mBorder = new TitledBorderWithMnemonics((JComponent)mSwingControl, "");
			mBorder.setTitleFont(SwingFontCache.CACHE.deviceToSwing(getFont()));		
			((JComponent)mSwingControl).setBorder(mBorder);
		}
		else {
		    JPanel component = (JPanel)createForComponent;
			mSwingControl = component;
		}
	}
	
	/**
	 * Keeps the border title font in step with the control font, and is skipped when no border was
	 * created.
	 */
	void applyFontChange(DialogFont newFont) {
		super.applyFontChange(newFont);
		if (mBorder != null) {
			mBorder.setTitleFont(SwingFontCache.CACHE.deviceToSwing(newFont));
		}
	}

	public String getCaption() {
		return mBorder != null ? mBorder.getTitle() : null;
	}

	public void setCaption(String value) {
		if (mBorder != null) {
			mBorder.setTitle(value);
		}
	}
}
