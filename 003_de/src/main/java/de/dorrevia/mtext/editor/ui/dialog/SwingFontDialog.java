/*
 * Swing version of the font dialog that shows a live preview by rendering a small in-memory
 * document, holding a sample string, through an editor view on a screen device, and that adds
 * foreground and background color panels to the effect group. createDialog must run before the
 * color setters and updateFont, since those use the preview document, device and panels it
 * creates. Each color is kept as a value plus an "undefined" flag, and the getters return null
 * while the flag is set. The panel buttons either open a color dialog or choose "None", then call
 * updateFont() to refresh the preview. initialize packs the dialog and then trims its height to
 * end just below the effect group.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IGroupBox;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingEditorView;
import de.dorrevia.mtext.editor.ui.SwingFontManager;
import de.dorrevia.mtext.editor.ui.SwingScreenDevice;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class SwingFontDialog extends GenericFontDialog {
	private Document mPreviewDoc;
	/**
	 * Number of characters of the sample text; updateFont formats exactly the range 0 to this
	 * length.
	 */
	private int mPreviewLength;
	private SwingFontManager mFontManager;		
	SwingScreenDevice mPreviewTa;

	private ColorPanel mColorPanel;
	private ColorPanel mBgColorPanel;

	private Color mColor; /// current foreground color
	private Color mBgColor; /// current background color	
	private boolean mColorUndefined; /// true, if current fore color is "None".
	private boolean mBgColorUndefined; /// true, if current back color is "None".
	private ColorDialogFactory mColorDialogFactory;

	SwingFontDialog(WidgetFactory aFactory, IComposite aParent, Localizator aLocalizator,
			ColorDialogFactory aColorDialogFactory)
	{
		super(aFactory, aParent, aLocalizator);
		mColorDialogFactory = aColorDialogFactory;
	}
	
	@Override
	IDialog createDialog(WidgetFactory aFactory, IComposite aParent) {	
		// The base dialog is built first, because the preview group and effect group filled below
		// come from it.
		IDialog result = super.createDialog(aFactory, aParent);
		mPreviewTa = new SwingScreenDevice();
		mPreviewTa.setBackground(SystemColor.text);
			
			Object o = mPreviewGroup.getNativeControl();
			// The preview is built only when the preview group is backed by a JPanel, because the
			// form layout and the screen device are attached to that panel.
			if (o instanceof JPanel)
			{
				JPanel panel = (JPanel) o;		
				SwingFormLayout previewFormLayout = new SwingFormLayout(panel);
				panel.add(mPreviewTa);
				// Each of the four layout indices 0 to 3 is constrained to the panel with a
				// distance of 10.
				previewFormLayout.constrain(mPreviewTa, 0, 1, null, 10);
				previewFormLayout.constrain(mPreviewTa, 1, 1, null, 10);
				previewFormLayout.constrain(mPreviewTa, 3, 1, null, 10);
				previewFormLayout.constrain(mPreviewTa, 2, 1, null, 10);
		
				mFontManager = new SwingFontManager();
				// Base font of the preview document: gray Arial 12.
				FontInformation font = new FontInformation(
						"Arial",
						"Arial",
						"ARIAL",
						12.0,
						Color.GRAY, null, 0);
		
				FontData fontData = mFontManager.getFont(font);					
				// The folder and document name only identify the in-memory preview document.
				try
				{
					UI ui = UI.getInstance();
					mPreviewDoc = new Document(new DummyUserInformationProvider(),
							new DocumentName(new FolderName("\\DEMO\\DEMO"),
							"TEST"),
							fontData,
							ui.getGlobalSettings(),
							ui.getConfiguration().getEncoding());
				}
				catch (InvalidFolderNameException e)
				{
					Debug.reportException("Invalid Folder Name", e);
				}
				
				mPreviewDoc.setProperty(DocumentProperty.DEFAULT_LEFT_INSET, 0, false);
				mPreviewDoc.setProperty(DocumentProperty.DEFAULT_TOP_INSET, 0, false);
				 
				// The sample text is inserted in black rather than in the gray base color.
				fontData = fontData.getModifiedColor(Color.BLACK);
		
				int pos = 0;
				// The returned count is added to pos, so pos ends at the end of the sample text
				// and is kept as the preview range.
				pos += mPreviewDoc.insertString(pos, getResourceString("FontDialogTEXT_SAMPLE"), fontData, false);
				mPreviewLength = pos;
				VisibilityFilter filter = mPreviewDoc.getVisibilityFilter();
				// Passing true adds paragraph elements to the filter's hidden types.
				setFilterValue(filter, ElementType.PARAGRAPH, true);					
				mPreviewDoc.setAlignment(0, mPreviewLength, ParagraphAlign.ALIGN_CENTER, false);
				// Binding the screen device to the document through an editor view is what makes
				// the preview draw.
				EditorView view = new SwingEditorView(mPreviewTa, UI.getInstance().getLocale(), null);			
				view.setDocument(mPreviewDoc);
			}

		IGroupBox effectGroupControl = getEffectGroup();						
		JComponent effectGroup = (JComponent) effectGroupControl.getNativeControl();
		// Row height is at least 22, raised to the tallest existing effect control; heights 20 and
		// 25 give 25.
		int rowHeight = 22;
		for (int i = 0; i < effectGroup.getComponentCount(); i++)
		{
			Component control = effectGroup.getComponent(i);
			Rectangle bounds = control.getBounds();
			rowHeight = Math.max(rowHeight, bounds.height);
		}
		
		mColorPanel = new ColorPanel();
		mColorPanel.setShowNoneButton(true);
		SwingFormLayout layout = (SwingFormLayout) effectGroup.getLayout();
		effectGroup.add(mColorPanel);
		layout.constrain(mColorPanel, 1, 1, null, 8);
		// The color panel is placed relative to its label and at distance 40 from the preview
		// group.
		layout.constrain(mColorPanel, 0, 2,
				 (Component) mColorLabel.getNativeControl(),
	 			 0);
		layout.constrain(mColorPanel, 3, 2,
	 			 (Component) mPreviewGroup.getNativeControl(),
	 			 40);
		// Black is shown until setColor supplies the current font color.
		mColorPanel.set(SystemColor.BLACK, true);
		mColorPanel.setPrefferedSizes(new Dimension(80, rowHeight), 
					new Dimension(80, rowHeight));
		mColorPanel.addButtonActionListener(createColorSelectListener());
		mColorPanel.addNoneButtonActionListener(createNoneColorSelectListener());
				
		mBgColorPanel = new ColorPanel();
		mBgColorPanel.setShowNoneButton(true);
		effectGroup.add(mBgColorPanel);
		// The background panel gets the same constraints as the foreground panel, relative to its
		// own label.
		layout.constrain(mBgColorPanel, 1, 1, null, 8);
		layout.constrain(mBgColorPanel, 0, 2,
				 (Component) mBgColorLabel.getNativeControl(),
	 			 0);
		layout.constrain(mBgColorPanel, 3, 2,
	 			 (Component) mPreviewGroup.getNativeControl(),
	 			 40);
		mBgColorPanel.set(SwingDeviceUtil.colorToAwtColor(FontInformation.DEFAULT_BACKGROUND_COLOR), true);
		mBgColorPanel.setPrefferedSizes(new Dimension(80, rowHeight), 
					new Dimension(80, rowHeight));	
		mBgColorPanel.addButtonActionListener(createBgColorSelectListener());
		mBgColorPanel.addNoneButtonActionListener(createNoneBgColorSelectListener());
		
		// The background label is re-anchored to the foreground color panel, so the background row
		// follows the foreground row.
		layout.constrain((Component) mBgColorLabel.getNativeControl(), 0, 2,
				mColorPanel, 0);

		return result;
	}

	@Override
	public void initialize(GlobalSettings aDefaultSettings, Map aFontNameAliases,
		ExtendedFontInformation currentFont)
	{
		super.initialize(aDefaultSettings, aFontNameAliases, currentFont);

		IDialog dialog = getDialog();
		IGroupBox effectGroupControl = getEffectGroup();						
		JComponent effectGroup = (JComponent) effectGroupControl.getNativeControl();		
		dialog.pack();

		/// Adapt dialog to reasonable size. This works only as we use
		/// JPanel controls and a SwingFormLayout!!!
		Point pos = effectGroup.getLocation();
		// Adds up the locations of the ancestors up to the first Window or JLayeredPane, giving
		// the effect group's offset within that container.
		Component p = effectGroup.getParent();
		while (p != null && !(p instanceof Window) && !(p instanceof JLayeredPane))
		{
			Point l = p.getLocation();
			pos.translate(l.x, l.y);
			p = p.getParent();
		}		
		
		// panelHeight becomes the lowest bottom edge among the effect group's children.
		int panelHeight = 0;
		for (int i = 0; i < effectGroup.getComponentCount(); i++)
		{
			Component control = effectGroup.getComponent(i);
			Rectangle bounds = control.getBounds();
			panelHeight = Math.max(panelHeight, (int) bounds.getMaxY());
		}
		Border border = effectGroup.getBorder();
		// With borders, the bottom inset is counted twice: here in pos and again in panelHeight.
		// For a group at y 40, child bottom 150 and inset 5, the height is 45 + 155 = 200.
		if (border != null)
		{
			Insets ins = border.getBorderInsets(effectGroup);
			pos.translate(0, ins.bottom);			
		}
		Insets borderInsets = effectGroup.getBorder().getBorderInsets(effectGroup);
		panelHeight += borderInsets.bottom;
		dialog.setHeight(pos.y + panelHeight);
	}
	
	/**
	 * Adds aWhat to the filter's hidden types when aHide is true and removes it otherwise.
	 */
	private void setFilterValue(VisibilityFilter aFilter, ElementType aWhat, boolean aHide)
	{
		if (aHide)
		{
			aFilter.addHidden(aWhat);
		}
		else
		{
			aFilter.removeHidden(aWhat);
		}
	}
	
	@Override
	Color getColor() {
		// Returns null while "None" is chosen, even though mColor holds black.
		return mColorUndefined ? null : mColor;
	}

	@Override
	void setColor(Color aColor) {	
		// Null means "None": the flag is set and the panel shows black. A non-null color does not
		// clear the flag, so callers choosing a real color reset it first.
		if (aColor == null)
		{
			mColorUndefined = true;
			aColor = Color.BLACK;
		}		
		mColor = aColor;
		mColorPanel.set(SwingDeviceUtil.colorToAwtColor(aColor), true);
	}

	@Override
	Color getBgColor() {
		return mBgColorUndefined ? null : mBgColor;
	}

	@Override
	void setBgColor(Color aBgColor) {	
		// Null means "None": the flag is set and the panel shows white.
		if (aBgColor == null)
		{
			mBgColorUndefined = true;
			aBgColor = Color.WHITE;
		}
		mBgColor = aBgColor;
		mBgColorPanel.set(SwingDeviceUtil.colorToAwtColor(aBgColor), true);		
	}

	private ActionListener createColorSelectListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent aE) {
				// The color dialog starts from the current color, or from null when "None" is
				// chosen.
				IColorDialog colorDialog = mColorDialogFactory.newDialog(getColor());

				// Only a result of 1 with a non-null color changes the foreground; any other
				// outcome leaves the color and flag as they were.
				if (colorDialog.execute() == 1)
				{ 
					Color result = colorDialog.getColor();
					if (result != null)
					{
						mColorUndefined = false;
						setColor(result);		
						updateFont();
					}
				}				
			}
		};
	}

	private ActionListener createBgColorSelectListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent aE) {
				// Same flow as the foreground listener, applied to the background color and its
				// flag.
				IColorDialog colorDialog = mColorDialogFactory.newDialog(getBgColor());

				if (colorDialog.execute() == 1)
				{ 
					Color result = colorDialog.getColor();
					if (result != null)
					{
						mBgColorUndefined = false;
						setBgColor(result);		
						updateFont();
					}
				}				
			}
		};
	}
	
	private ActionListener createNoneColorSelectListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent aE) {

				// The flag is set before setColor, so getColor returns null while the panel shows
				// black.
				mColorUndefined = true;
				setColor(Color.BLACK);							
				updateFont();
			}
		};
	}

	private ActionListener createNoneBgColorSelectListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent aE) {

				// Sets the background to "None" with white shown in the panel, then refreshes the
				// preview.
				mBgColorUndefined = true;
				setBgColor(Color.WHITE);							
				updateFont();
			}
		};
	}	

	@Override
	protected void updateFont(FontInformation aInfo) {

		// Line spacing and density are zeroed so the preview shows only the sample text's font.
		aInfo.initDefaults();
		aInfo.setLineSpacing(0);
		aInfo.setDensity(0);
		// The mask ~0 & 0xfff equals 0xfff, which is 4095.
		mPreviewDoc.setFontAt(0, mPreviewLength, aInfo, ~0 & 0xfff, false);

		FontData fontData = mFontManager.getFont(aInfo);
		
		HashMap properties = new HashMap();
		ParagraphPropertiesMap parProp = new ParagraphPropertiesMap(properties);

		int lineHeight = fontData.getLineSpacing();
		// Preview height minus 5 device pixels, converted to twips.
		int deviceHeight = mPreviewTa.deviceToTwipsYDif(mPreviewTa.getHeight() - 5);
		// Centers one line vertically. For deviceHeight 1200, lineHeight 280 and leading 20: (1200
		// - 280) / 2 - 40 = 420.
		int top = (deviceHeight - lineHeight) / 2
				- 2 * fontData.getCharLeading(' ');

		parProp.setTopLineDistance(top);
		mPreviewDoc.setParagraphProperties(0, mPreviewLength,
				properties, false);

		// Adapt preview area
		DocumentSection documentSection = (DocumentSection) mPreviewDoc
				.getSection(0);
		PageSize original = documentSection.getPageSize();
		// Page width is set to the preview width minus 5 pixels, in twips, while the height is
		// kept, so the centered text is laid out within the visible area.
		PageSize changed = new PageSize("custom", mPreviewTa
				.deviceToTwipsXDif(mPreviewTa.getWidth() - 5), original
				.getHeight());
		documentSection.setPageSize(changed);
			
	}
}
