/*
 * Builds a modal Swing dialog where the user picks a bullet, graphics-bullet or numbering style
 * from preview buttons and edits level, format, font, indent, alignment and spacing settings. The
 * constructors call initialize, which first fills the three preview-button arrays (built-in
 * defaults when a style list is null, otherwise one button per style) and then builds the content
 * through lazy get...Panel methods, each creating its panel once and caching it in a field. Every
 * preview button joins one shared ButtonGroup, and the tab change listener moves a "none" choice
 * to the tab being shown. BulletPreviewPanel draws the sample bullets that serve as each button's
 * icon. loadOptions, setShowFont/setShowColor and setDisabledProperties change visibility and
 * enabled state after construction.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.EnhancedJComboBox;
import de.dorrevia.mtext.editor.device.swing.EnhancedJList;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.EnhancedJTextField;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.ui.SwingScreenDevice;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing dialog for bullet and numbering settings; the component fields are filled while initialize
 * builds the panels, so most of them are null until a constructor has finished.
 */
public class SwingBulletSettingsDialog extends SwingUIDialog {
	
	private static final long serialVersionUID = 7303161416349379693L;

	/**
	 * Titles of the tabs in the upper preview tabbed pane and in the nested settings tabbed pane.
	 */
	static final String TAB_BULLETS = "-- Bullets";

	static final String TAB_GRAPHICS = "-- Graphics";

	static final String TAB_NUMBERING = "-- Numbering";

	static final String TAB_POSITION = "-- Position";
	
	
	/**
	 * Index of each preview tab in tabbedPane, or -1 when that tab was not added because its
	 * button array is empty; isNoneButtonSelected and selectNoneButton treat a negative index as
	 * "no tab".
	 */
	int mTabBullets=-1;
	int mTabGraphics=-1;
	int mTabNumbering=-1;
	

	static final String TAB_FORMAT = "-- Format";

	static final String TAB_PARAGRAPH = "-- Paragraph";

	/**
	 * Fallbacks for BulletPreviewPanel when no FontMetrics are available: width per character,
	 * strikethrough offset and baseline index used to place the guide lines.
	 */
	private static final int DEFAULT_STRINGWIDTH = 6;

	private static final double DEFAULT_STRIKETHROUGHOFFSET = -3.6863606;

	private static final int DEFAULT_BASELINEINDEX = 0;

	/**
	 * Text drawn on the first preview button of every tab; render reads it at paint time, while
	 * the width used to center it comes from the value stored when the preview buttons were built.
	 */
	private String mNoneButtonLabel="NONE";

	private String mSelectColorCaption="";
	

	/**
	 * Maps a paragraph property name to the updater that enables or disables its components;
	 * initialize registers only "SPACE_AFTER".
	 */
	private final HashMap<String, ComponentStateUpdater> mComponentUpdaters = new HashMap<String, ComponentStateUpdater>();
	/**		
	 * Preview Buttons
	 */
	protected BulletToggleButton[] mPreviewButtonsBullets;
	/**
	 * In each array index 0 is always the NONE button, both in the defaults and in
	 * createButtonsForStyles; isNoneButtonSelected and selectNoneButton depend on that.
	 */
	protected BulletToggleButton[] mPreviewButtonsNumbering;
	protected BulletToggleButton[] mPreviewButtonsGraphics;

		
	//components
	private static final Integer[]
		LEVELS = {1, 2, 3, 4, 5, 6};
	
	private JPanel mainPanel = null;
	SwingTabbedPane tabbedPane = null;
	JTabbedPane settingsTabbedPane = null;
	JPanel positionPanel = null;
	private JPanel settingsPanel = null;
	JPanel settingsPreviewPanel = null;
	private JPanel levelFormatFontPanel = null;
	private JPanel indentAlignmentSpacingPanel = null;
	JPanel fontPanel = null;
	private JPanel levelFormatPanel = null;
	private JPanel levelPanel = null;
	JPanel formatPanel = null;
	JPanel bulletSettingsPanel =null;
	JPanel grSettingsPanel =null;
	private JPanel indentAlignmentPanel = null;
	JPanel spacingPanel = null;
	JPanel indentPanel = null;
	JPanel alignmentPanel = null;
	JPanel restartPanel=null;
	
	SwingOkCancelPanel	panelButtons = null;
	/**
	 * One group for the buttons of all three preview tabs, so at most one preview button is
	 * selected in the whole dialog, not one per tab.
	 */
	ButtonGroup bgPreviews = new ButtonGroup();
	
	//***
	//***  Components
	//***
	JLabel       lblLevel;
	EnhancedJList lstLevels;
	JLabel       lblFirst;
	JLabel       lblLeft;
	JLabel       lblRight;
	JLabel       lblNumbering;
	JLabel       lblPrefix;
	JLabel       lblSuffix;
	JLabel       lblSpcBefore;
	JLabel       lblSpcAfter;
	JLabel lblGrType;
	JLabel lblGrColor;
	JLabel lblGrSize;
		
	EnhancedJSpinner 		spFirst;
	EnhancedJSpinner 		spLeft;
	EnhancedJSpinner 		spRight;
	EnhancedJSpinner      spSpcBefore ;
	EnhancedJSpinner      spSpcAfter ;
	EnhancedJSpinner      spGrSize ;
	
	EnhancedJComboBox 		cbNumbering;
	EnhancedJComboBox cbGrType;
	ColorPanel cpGrColor;
	
	EnhancedJTextField tfPrefix;
	EnhancedJTextField tfSuffix;
	JRadioButton chkStartFrom;
	JRadioButton chkRestartNum;
	JRadioButton chkContinue;
	JRadioButton chkContinueNum;
	SwingFormattedTextField tfStartFrom;
	
	JButton btnSymbol;
	JButton btnFont;
	
	ButtonGroup rbgAlignment ;
	JRadioButton rbAliNone ;
	JRadioButton rbAliLeft ;
	JRadioButton rbAliRight ;
	JRadioButton rbAliCenter ;
	JRadioButton rbAliJustify ;
	
	
	/**
	 * Screen devices placed in the settings panel and in the font panel; both are created with the
	 * dialog rather than lazily.
	 */
	SwingScreenDevice mPreviewTa = new SwingScreenDevice(); //preview
	SwingScreenDevice mFontPreviewTa = new SwingScreenDevice(); //font preview
	BulletToggleButton btnTemp;
	
	
	//********************

	private boolean mShowFont = true;
	private boolean mShowColor = true;

	private Color mGrColor;

	/**
	 * Supplies the color dialog opened by the color button listener; it is read when the button is
	 * clicked.
	 */
	private ColorDialogFactory mColorDialogFactory;


	/**
	 * Dialog-owned variant; centering happens after initialize because pack inside it has fixed
	 * the dialog size that setLocationRelativeTo uses.
	 */
	public SwingBulletSettingsDialog(Dialog owner,
			DialogConfiguration configuration,
			IHelpSystemProvider helpSystem,
			ColorDialogFactory colorDialogFactory, List<ParagraphStyle> bulletStyles,
			List<ParagraphStyle> graphicBulletStyles,
			List<ParagraphStyle> numberingStyles) throws HeadlessException {
		super(owner, configuration);
		mColorDialogFactory = colorDialogFactory;

		initialize(helpSystem, bulletStyles, graphicBulletStyles, numberingStyles);
		setLocationRelativeTo(owner);
	}
		 
	
	/**
	 * Frame-owned variant with the same steps as the Dialog constructor.
	 */
	public SwingBulletSettingsDialog(Frame owner, DialogConfiguration configuration, 
			IHelpSystemProvider helpSystem, ColorDialogFactory colorDialogFactory,
			List<ParagraphStyle> bulletStyles, List<ParagraphStyle> graphicBulletStyles,
			List<ParagraphStyle> numberingStyles) 
		throws HeadlessException
	{
		super(owner, configuration);
		mColorDialogFactory = colorDialogFactory;
		
		initialize(helpSystem, bulletStyles, graphicBulletStyles, numberingStyles);
		setLocationRelativeTo(owner);
	}
	
	
	/**
	 * Fills the three preview arrays, builds the content pane and then wires the default button,
	 * help key, configuration and size. The order matters: panelButtons and the spacing components
	 * only exist after getMainPanel has run, so setupDefaultButton and the SPACE_AFTER updater
	 * would otherwise see null.
	 */
	private void initialize(IHelpSystemProvider helpSystem, List<ParagraphStyle> bulletStyles, List<ParagraphStyle> graphicBulletStyles,
			List<ParagraphStyle> numberingStyles)
	{
                                    
			// A null list selects the built-in set: a NONE button followed by character bullets.
			if (bulletStyles == null) {
					mPreviewButtonsBullets = new BulletToggleButton[]{
					new BulletToggleButton(BulletType.NONE, null, null, null, null),
                    new BulletToggleButton(BulletType.BULLET,null, null, Character.valueOf('x'),null),
                    new BulletToggleButton(BulletType.BULLET,null, null, Character.valueOf('-'),null),
                    new BulletToggleButton(BulletType.BULLET,null, null, Character.valueOf('#'),null),
					new BulletToggleButton(BulletType.BULLET,null, null, Character.valueOf('='),null ),
                    new BulletToggleButton(BulletType.BULLET,null, null, Character.valueOf('o'),null ),
                    new BulletToggleButton(BulletType.BULLET,null, null, Character.valueOf('*'),null ),
                    new BulletToggleButton(BulletType.BULLET,null, null, Character.valueOf('.'),null ),
					
				};
			}
			else{
				BulletToggleButton[] result = createButtonsForStyles(bulletStyles);
				mPreviewButtonsBullets = result;
			}
			
			
			
			// Built-in graphics set: NONE plus six graphic shapes, seven buttons in all.
			if (graphicBulletStyles == null) {
				mPreviewButtonsGraphics = new BulletToggleButton[]{
					new BulletToggleButton(BulletType.NONE, null, null, null, null),
                    new BulletToggleButton(BulletType.GRAPHICS, GraphicsBulletType.CIRCLE, null),
                    new BulletToggleButton(BulletType.GRAPHICS, GraphicsBulletType.BOX, null),
                    new BulletToggleButton(BulletType.GRAPHICS, GraphicsBulletType.BOX_SHADE_SMALL, null),
                    new BulletToggleButton(BulletType.GRAPHICS, GraphicsBulletType.BOX_SHADE_LARGE, null ),
                    new BulletToggleButton(BulletType.GRAPHICS, GraphicsBulletType.DIAMOND, null ),
                    new BulletToggleButton(BulletType.GRAPHICS, GraphicsBulletType.TRIANGLE, null )
				};
			}
			else{
				mPreviewButtonsGraphics = createButtonsForStyles(graphicBulletStyles);
			}
		
			// Built-in numbering set: NONE plus numbers, roman numerals and letters with different
			// prefix/suffix pairs.
			if (numberingStyles == null) {
				mPreviewButtonsNumbering = new BulletToggleButton[]{
					new BulletToggleButton(BulletType.NONE, null, null, null, null),
                    new BulletToggleButton(BulletType.NUMBER, "", ")", null, null),
                    new BulletToggleButton(BulletType.NUMBER, "", ".", null, null),
                    new BulletToggleButton(BulletType.NUMBER, "(", ")", null, null),
                    new BulletToggleButton(BulletType.ROMAN, "", ".", null, null ),
                    new BulletToggleButton(BulletType.LETTER, "", ")", null, null ),
                    new BulletToggleButton(BulletType.LETTER, "", ".", null, null ),
                    new BulletToggleButton(BulletType.ROMAN_LOWCASE, "", ".", null, null )
				};
			}
			else{
				mPreviewButtonsNumbering = createButtonsForStyles(numberingStyles);
			}			
			
			setContentPane(getMainPanel(helpSystem));
			//PanelButtons
			panelButtons.setupDefaultButton(getRootPane());
			helpSystem.enableHelpKey(getRootPane(), "aufzhlungnummerierungviadialog.htm");
			
			this.applyDialogConfiguration();
			this.pack();
			
			// Registered last because spSpcAfter and lblSpcAfter are created by getSpacingPanel
			// during setContentPane; the updater lets setDisabledProperties enable or disable
			// both.
			mComponentUpdaters.put("SPACE_AFTER", new MultipleComponentStateUpdater(
					new JComponent[]{spSpcAfter, lblSpcAfter}));
			
					
	}
	
	/**
	 * Turns each style into a preview button, shifted one place behind a leading NONE button; for
	 * example 3 styles give an array of 4. An empty list returns an empty array, and getTabbedPane
	 * then leaves out that tab.
	 */
	private BulletToggleButton[] createButtonsForStyles(List<ParagraphStyle> bulletStyles)
	{
		if (bulletStyles.size() == 0) return new BulletToggleButton[0];
		
		BulletToggleButton[] result = new BulletToggleButton[bulletStyles.size() + 1];
		result[0] = new BulletToggleButton(BulletType.NONE, null, null, null, null);

		for (int i = 0; i < bulletStyles.size(); i++)
		{
			ParagraphStyle paragraphStyle = bulletStyles.get(i);
			BulletType type = (BulletType)paragraphStyle.getPropertyValue("BULLET_TYPE");
			// Graphics styles only need the shape type; when the style has no BULLET_GRAPHICS_DATA
			// the property map default supplies it.
			if (BulletType.GRAPHICS.equals(type))
			{
				GraphicsBulletData bulletData = (GraphicsBulletData)paragraphStyle.getPropertyValue("BULLET_GRAPHICS_DATA");
				if (bulletData == null)
					bulletData = (GraphicsBulletData)ParagraphPropertiesMap.getDefaultValue(
							"BULLET_GRAPHICS_DATA");
				result[i + 1] = new BulletToggleButton(BulletType.GRAPHICS, bulletData.getType(), paragraphStyle);
			}
			else
			{
				// Character and numbering styles carry prefix, postfix and bullet character; any
				// of them may be null here.
				String prefix = (String)paragraphStyle.getPropertyValue("BULLET_PREFIX");
				String postfix = (String)paragraphStyle.getPropertyValue("BULLET_POSTFIX");
				Character value = (Character)paragraphStyle.getPropertyValue("BULLET_CHAR");
				result[i + 1] = new BulletToggleButton(type, prefix, postfix, value, paragraphStyle);
			}
		}
		return result;
	}
	
	/**
	 * Lays out the preview tabs on top, the settings preview in the middle and OK/Cancel at the
	 * bottom; built once and cached.
	 */
	private JPanel getMainPanel(IHelpSystemProvider helpSystem){
		if(mainPanel==null){
			mainPanel=new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getTabbedPane(helpSystem),BorderLayout.NORTH);
			mainPanel.add(getSettingsPreviewPanel(),BorderLayout.CENTER);
			mainPanel.add(getPanelButtons(),BorderLayout.SOUTH);
	
		}
		return mainPanel;
	}
	
	SwingOkCancelPanel getPanelButtons(){
		if(panelButtons==null){
			panelButtons=new SwingOkCancelPanel();
		}
		return panelButtons;
	}
	
	
	/**
	 * Adds a preview tab only for a non-empty button array and records its index as
	 * getTabCount()-1 right after adding it, so indexes depend on which tabs exist. Example: with
	 * no bullet buttons, graphics becomes 0, numbering 1 and position 2, and mTabBullets stays -1.
	 */
	private JTabbedPane getTabbedPane(IHelpSystemProvider helpSystem){
		if (tabbedPane==null){
		tabbedPane = new SwingTabbedPane(helpSystem);
		if(mPreviewButtonsBullets.length>0){
		tabbedPane.addTab(TAB_BULLETS,getPreviewsPanel(mPreviewButtonsBullets),"aufzhlungnummerierungviadialog.htm");	
		mTabBullets=tabbedPane.getTabCount()-1;
		}
		if(mPreviewButtonsGraphics.length>0){
		tabbedPane.addTab(TAB_GRAPHICS,getPreviewsPanel(mPreviewButtonsGraphics),"aufzhlungnummerierungviadialog.htm");
		mTabGraphics=tabbedPane.getTabCount()-1;
		}
		if(mPreviewButtonsNumbering.length>0){
		tabbedPane.addTab(TAB_NUMBERING,getPreviewsPanel(mPreviewButtonsNumbering),"aufzhlungnummerierungviadialog.htm");
		mTabNumbering=tabbedPane.getTabCount()-1;
		}
		tabbedPane.addTab(TAB_POSITION,getPositionPanel(),"aufzhlungnummerierungviadialog.htm");
		
		// Because all preview buttons share one ButtonGroup, a NONE chosen on another tab is moved
		// to the tab being opened; selecting that tab's NONE button deselects the other one.
		tabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				JTabbedPane pane = (JTabbedPane)e.getSource();
				if (pane.getSelectedIndex() == mTabBullets &&
						(isNoneButtonSelected(mTabNumbering) || isNoneButtonSelected(mTabGraphics)))
				{
					selectNoneButton(mTabBullets);
				}
				else if (pane.getSelectedIndex() == mTabNumbering &&
						(isNoneButtonSelected(mTabBullets) || isNoneButtonSelected(mTabGraphics)))
				{
					selectNoneButton(mTabNumbering);
				}
				else if (pane.getSelectedIndex() == mTabGraphics &&
						(isNoneButtonSelected(mTabBullets) || isNoneButtonSelected(mTabNumbering)))
				{
					selectNoneButton(mTabGraphics);
				}
			}
		});
	}
		return tabbedPane;
	}
	
	/**
	 * Reads button 0 of the array that belongs to the given tab; a tab index that exists always
	 * has a non-empty array, since the tab is only added then.
	 */
	boolean isNoneButtonSelected(int tabIndex)
	{
		if (tabIndex < 0)
			return false;
		if (tabIndex == mTabBullets)
			return mPreviewButtonsBullets[0].isSelected();
		else if (tabIndex == mTabGraphics)
			return mPreviewButtonsGraphics[0].isSelected();
		else if (tabIndex == mTabNumbering)
			return mPreviewButtonsNumbering[0].isSelected();
		return false;
	}

	/**
	 * Selecting button 0 through the shared group also clears whatever preview button was selected
	 * on any other tab.
	 */
	void selectNoneButton(int tabIndex)
	{
		if (tabIndex < 0)
			return;
		if (tabIndex == mTabBullets)
			mPreviewButtonsBullets[0].setSelected(true);
		else if (tabIndex == mTabGraphics)
			mPreviewButtonsGraphics[0].setSelected(true);
		else if (tabIndex == mTabNumbering)
			mPreviewButtonsNumbering[0].setSelected(true);
	}
	
	/**
	 * Builds a 2 by 4 grid of toggle buttons whose icons are BulletPreviewPanel samples, adds
	 * every button to the shared group, and for the numbering array wraps the grid with the
	 * restart panel below it.
	 */
	private JPanel getPreviewsPanel(BulletToggleButton[] buttons){
		
		GridLayout gridLayout= new GridLayout(2,4);
		
		JPanel previewsPanel= new JPanel();
		previewsPanel.setLayout(gridLayout);
		
		for(int i=0; i<buttons.length; i++){		
			BulletPreviewPanel p;
			BulletType bt = buttons[i].getBulletType();
			if (BulletType.NONE.equals(bt))
			{
				// The NONE sample holds just the label; it is drawn centered on the button rather
				// than as lines.
				final String[] s = new String[]{getNoneButtonLabel()};
				p =  new BulletPreviewPanel(s, false, buttons[i], bt, buttons[i].getBulletColor(),
						buttons[i].getBulletBgColor());
			}
			else if (BulletType.BULLET.equals(bt))
			{
				final String bulletStr = buttons[i].getCharacter().toString();
				// Character bullets show the same character on all three sample lines.
				final String[] s = new String[]{bulletStr, bulletStr, bulletStr};  
				p =  new BulletPreviewPanel(s,  false, buttons[i], bt, buttons[i].getBulletColor(),
				buttons[i].getBulletBgColor());
			}
			else if (BulletType.GRAPHICS.equals(bt))
			{
				p =  new BulletPreviewPanel(buttons[i].getGraphicsBulletType(), false, buttons[i], buttons[i].getBulletColor(),
						buttons[i].getBulletBgColor());			
			}
            else {
                final String bpref = buttons[i].getPrefix();
                final String bsuff = buttons[i].getSuffix();
	
                final String[] bs;
                if (BulletType.NUMBER.equals(bt))
                    bs = new String[]{"1", "2", "3"};
                else if (BulletType.LETTER.equals(bt))
                    bs = new String[]{"a", "b", "c"};
                else if (BulletType.ROMAN.equals(bt))
                    bs = new String[]{"I", "II", "III"};
                else if (BulletType.ROMAN_LOWCASE.equals(bt))
                    bs = new String[]{"i", "ii", "iii"};
                else
                    return	previewsPanel;
                // Each line is prefix + sample + suffix; NUMBER with prefix "(" and suffix ")"
                // gives "(1)", "(2)", "(3)".
                final String[] s = new String[]{bpref + bs[0] + bsuff, bpref + bs[1] + bsuff, bpref + bs[2] + bsuff};
                p =  new BulletPreviewPanel(s, false, buttons[i], bt,
                        buttons[i].getBulletColor(), buttons[i].getBulletBgColor());
            }
			buttons[i].setIcon(p);
			bgPreviews.add(buttons[i]);
			previewsPanel.add(buttons[i]);
		}
		// Compared by reference, so only the array held in mPreviewButtonsNumbering gets the
		// restart/continue choice, even if another array holds numbering styles.
		if(mPreviewButtonsNumbering==buttons){
			JPanel previewsRestartPanel= new JPanel();
			previewsRestartPanel.setLayout(new BorderLayout());
			previewsRestartPanel.add(previewsPanel,BorderLayout.CENTER);
				
			previewsRestartPanel.add(getRestartPanel(),BorderLayout.SOUTH);
			return previewsRestartPanel;
		}
		return previewsPanel;
	}
	
	/**
	 * Restart and continue radio buttons in their own group, separate from chkStartFrom and
	 * chkContinue of the format panel; built once.
	 */
	private JPanel getRestartPanel(){
		
		if (restartPanel==null){
			restartPanel = new JPanel();
			
			chkRestartNum = new JRadioButton("--Restart");
			chkContinueNum = new JRadioButton("--Continue");
			ButtonGroup bg = new ButtonGroup();
			bg.add(chkRestartNum);
			bg.add(chkContinueNum);
						
			restartPanel.add(chkRestartNum,null);
			restartPanel.add(chkContinueNum,null);
			
		}
		return restartPanel;
	}
	
	/**
	 * Holds the nested settings tabbed pane at the top of a titled border; cached after the first
	 * call.
	 */
	private JPanel getPositionPanel(){
		if(positionPanel==null){
			BorderLayout bLayout = new BorderLayout();
			positionPanel= new JPanel(bLayout);
			positionPanel.setBorder(new TitledBorderWithMnemonics(positionPanel,
																BorderFactory.createEtchedBorder(),
																"Position and spacing"));
			
			positionPanel.add(getSettingsPanel(),BorderLayout.NORTH);
		
		}
		return positionPanel;
	}
	
	/**
	 * Single-cell grid that holds the nested settings tabbed pane.
	 */
	private JPanel getSettingsPanel(){
		if(settingsPanel==null){
			settingsPanel= new JPanel(new GridLayout(1,2));
			settingsPanel.add(getSettingsTabbedPane(),null);
		}
		
		return settingsPanel;
	}
	
	private JPanel getSettingsPreviewPanel(){
		if(settingsPreviewPanel==null){
			settingsPreviewPanel=new JPanel();
			settingsPreviewPanel.setBorder(new TitledBorderWithMnemonics(settingsPreviewPanel,
																BorderFactory.createEtchedBorder(),
																"--Settings"));
						
			SwingFormLayout previewFormLayout = new SwingFormLayout(settingsPreviewPanel);
			settingsPreviewPanel.add(mPreviewTa);
			previewFormLayout.constrain(mPreviewTa,0,1,null,10);
			previewFormLayout.constrain(mPreviewTa,1,1,null,10);
			previewFormLayout.constrain(mPreviewTa,3,1,null,10);
			previewFormLayout.constrain(mPreviewTa,2,1,null,10);
			
		}
		return settingsPreviewPanel;
	}

	
	/**
	 * Level list and format panel on top, font panel at the bottom.
	 */
	private JPanel getLevelFormatFontPanel(){
		if(levelFormatFontPanel==null){
			levelFormatFontPanel= new JPanel();
			BorderLayout bLayout = new BorderLayout();
			levelFormatFontPanel.setLayout(bLayout);
			levelFormatFontPanel.add(getFontPanel(),BorderLayout.SOUTH);
			levelFormatFontPanel.add(getLevelFormatPanel(),BorderLayout.CENTER);
		}
		return levelFormatFontPanel;
	}
	
	/**
	 * Stacks the indent/alignment row above the spacing panel and pins them to the top of the
	 * panel.
	 */
	private JPanel getIndentAlignmentSpacingPanel(){
		if(indentAlignmentSpacingPanel==null){
			indentAlignmentSpacingPanel = new JPanel(new BorderLayout());
			JPanel tempPanel= new JPanel();
			tempPanel.setLayout(new BoxLayout(tempPanel,BoxLayout.Y_AXIS));
			tempPanel.add(getIndentAlignmentPanel(),null);
			tempPanel.add(getSpacingPanel(),null);
			indentAlignmentSpacingPanel.add(tempPanel,BorderLayout.NORTH);
		}
		return indentAlignmentSpacingPanel;
	}
	
	/**
	 * The font panel is built once, but its visibility is applied on every call, which is how
	 * setShowFont takes effect.
	 */
	private JPanel getFontPanel(){
		if(fontPanel==null){
			fontPanel = new JPanel(new BorderLayout());
			fontPanel.setPreferredSize(new Dimension(400,100));
			fontPanel.setBorder(new TitledBorderWithMnemonics(fontPanel,
																BorderFactory.createEtchedBorder(),
																"--Font"));
						
			//Panel for preview
			JPanel pnlPreview = new JPanel();					
			SwingFormLayout previewFormLayout = new SwingFormLayout(pnlPreview);
			pnlPreview.add(mFontPreviewTa);
			previewFormLayout.constrain(mFontPreviewTa,0,1,null,-80);
			previewFormLayout.constrain(mFontPreviewTa,1,1,null,2);
			previewFormLayout.constrain(mFontPreviewTa,3,1,null,2);
			previewFormLayout.constrain(mFontPreviewTa,2,1,null,0);
			
			//panel for button
			JPanel pnlButton = new JPanel();
			pnlButton.setLayout(new BorderLayout());
			// The font button is created here without a listener.
			btnFont= new JButton("--font");
			pnlButton.add(btnFont,BorderLayout.SOUTH);
			
			fontPanel.add(pnlPreview,BorderLayout.CENTER);
			fontPanel.add(pnlButton,BorderLayout.EAST);
		}
		fontPanel.setVisible(mShowFont);
		return fontPanel;
	}
	
	private JPanel getLevelFormatPanel(){
		if(levelFormatPanel==null){
			levelFormatPanel = new JPanel(new BorderLayout());
				
			levelFormatPanel.add(getLevelPanel(),BorderLayout.WEST);
			levelFormatPanel.add(getFormatPanel(),BorderLayout.CENTER);
		}
		return levelFormatPanel;
	}
	
	/**
	 * Single-selection list of levels 1 to 6 with its label above it.
	 */
	private JPanel getLevelPanel(){
		if(levelPanel==null){
			levelPanel = new JPanel();
			levelPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
			
			lblLevel = new JLabel("Level");  
			
			lstLevels = new EnhancedJList(LEVELS,true); 
			lstLevels.setBorder(BorderFactory.createEtchedBorder());
			lstLevels.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			BorderLayout bl= new BorderLayout();
			levelPanel.setLayout(bl);
			levelPanel.add(lblLevel,BorderLayout.NORTH);
			levelPanel.add(lstLevels,BorderLayout.CENTER);
									
		}
		return levelPanel;
	}
	
	/**
	 * Creates the numbering, prefix/suffix, start-from and graphics-bullet components in one pass,
	 * including those that getGrSettingsPanel and setShowColor later use; those methods therefore
	 * require this method to have run, which the constructors ensure through getMainPanel.
	 */
	private JPanel getFormatPanel(){
	if (formatPanel==null){
		lblNumbering= new JLabel("--Numbering type");
		lblPrefix = new JLabel("--Prefix");			
		lblSuffix = new JLabel("--Suffix");
		
		cbNumbering= new EnhancedJComboBox();
		tfPrefix = new EnhancedJTextField();
			
		btnSymbol=new JButton("--symbol");
		
		tfSuffix = new EnhancedJTextField();
		chkStartFrom = new JRadioButton("--Start from");
		chkContinue = new JRadioButton("--Continue");
		ButtonGroup bg=new ButtonGroup();
		bg.add(chkStartFrom);
		bg.add(chkContinue);
		
		// The "#" pattern formats whole numbers without fraction digits or grouping.
		tfStartFrom = new SwingFormattedTextField(new DecimalFormat("#"));
		
		lblGrType = new JLabel("--Graphics Type");
		lblGrColor = new JLabel("--Color");
		lblGrSize = new JLabel("--Size");
		
		
		cbGrType= new EnhancedJComboBox();
		cpGrColor = new ColorPanel();
		cpGrColor.set(java.awt.Color.BLACK, true);
		//Assign the label for this property in order to enable / disable it
		cpGrColor.assignLabel(lblGrColor);
		//Assign a listener for opening the color dialog
		cpGrColor.addButtonActionListener(createButtonListener());
       
		// Two sizes are passed to the color panel; their use is decided by ColorPanel.
		cpGrColor.setPrefferedSizes(new Dimension(80, 25), new Dimension(240, 24));
			
		spGrSize = new EnhancedJSpinner();
	
		// One GridLayout instance is shared by panel1 and panel2 so both get the same one-row grid
		// and gaps.
		GridLayout gl=new GridLayout(1,1);
		gl.setVgap(4);
		gl.setHgap(4);
	
		JPanel panel1= new JPanel(gl);
		panel1.setBorder(BorderFactory.createEmptyBorder(0,0,0,2));
		panel1.add(lblNumbering);
		
		JPanel panel2= new JPanel();
		panel2.setLayout(gl);
		panel2.add(cbNumbering);
		
		JPanel panel3= new JPanel();
		BorderLayout bl = new BorderLayout();
		bl.setHgap(5);
		bl.setVgap(5);
		panel3.setLayout(bl);
		panel3.add(panel1,BorderLayout.WEST);
		panel3.add(panel2,BorderLayout.CENTER);
		panel3.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));

		
		formatPanel = new JPanel(new BorderLayout());
		Border outside = new TitledBorderWithMnemonics(formatPanel,
				BorderFactory.createEtchedBorder(), "--Format");
		Border inside = BorderFactory.createEmptyBorder(2, 2, 2, 4);
		formatPanel.setBorder(new CompoundBorder(outside, inside));
	
		formatPanel.add(panel3,BorderLayout.NORTH);
		// Only the character/numbering settings panel is placed in the format panel here.
		formatPanel.add(getBulletSettingsPanel(),BorderLayout.CENTER);
		
	}
	return formatPanel;
	}
	
	/**
	 * Labels in a left column and editors in a right column, both on the same 4-row grid so the
	 * rows line up; the fourth row has chkContinue on the left and nothing on the right.
	 */
	JPanel getBulletSettingsPanel(){
		if (bulletSettingsPanel==null){
			bulletSettingsPanel = new JPanel();
			GridLayout gl=new GridLayout(4,1);
			gl.setVgap(4);
			gl.setHgap(4);
		
			JPanel panel1= new JPanel(gl);
			panel1.setBorder(BorderFactory.createEmptyBorder(0,0,0,2));
			panel1.add(lblPrefix);
			panel1.add(lblSuffix);
			panel1.add(chkStartFrom);
			panel1.add(chkContinue);
			
			JPanel panel2= new JPanel();
			panel2.setLayout(gl);
			
			JPanel panelCharacter = new JPanel(new BorderLayout());
			panelCharacter.add(tfPrefix,BorderLayout.CENTER);
			panelCharacter.add(btnSymbol,BorderLayout.EAST);
			// The prefix field and the symbol button share one grid cell.
			panel2.add(panelCharacter);
			
			panel2.add(tfSuffix);
			panel2.add(tfStartFrom);			
			BorderLayout bl = new BorderLayout();
			bl.setHgap(5);
			bl.setVgap(5);					
			bulletSettingsPanel.setLayout(bl);
			bulletSettingsPanel.add(panel1,BorderLayout.WEST);
			bulletSettingsPanel.add(panel2,BorderLayout.CENTER);
		}
		return bulletSettingsPanel;
	}
	
	/**
	 * Same two-column layout for graphics bullets: type, size and color rows, the fourth row left
	 * empty. The dialog's UI configuration is applied to this panel when it is first built.
	 */
	JPanel getGrSettingsPanel(){
		if (grSettingsPanel==null){
			grSettingsPanel = new JPanel();
			GridLayout gl=new GridLayout(4,1);
			gl.setVgap(4);
			gl.setHgap(4);
		
			JPanel panel1= new JPanel(gl);
			panel1.setBorder(BorderFactory.createEmptyBorder(0,0,0,2));
			panel1.add(lblGrType);
			panel1.add(lblGrSize);
			panel1.add(lblGrColor);
			
			JPanel panel2= new JPanel(gl);
			panel2.add(cbGrType);
			panel2.add(spGrSize);
			panel2.add(cpGrColor);
			
			BorderLayout bl = new BorderLayout();
			bl.setHgap(5);
			bl.setVgap(5);					
			grSettingsPanel.setLayout(bl);
			grSettingsPanel.add(panel1,BorderLayout.WEST);
			grSettingsPanel.add(panel2,BorderLayout.CENTER);
			
			SwingUIDialog.configure(grSettingsPanel, this.getUIConfiguration());
		}//if
		// Reapplied on every call so the panel follows mShowColor whenever it is fetched.
		lblGrColor.setVisible(mShowColor);
		cpGrColor.setVisible(mShowColor);
		return grSettingsPanel;
	}
	
	/**
	 * Indent fields in the center and the alignment choices to their right.
	 */
	private JPanel getIndentAlignmentPanel(){
		if(indentAlignmentPanel==null){
			indentAlignmentPanel= new JPanel();
			indentAlignmentPanel.setLayout(new BorderLayout());
			indentAlignmentPanel.add(getIndentPanel(), BorderLayout.CENTER);
			indentAlignmentPanel.add(getAlignmentPanel(), BorderLayout.EAST);
		}
		return indentAlignmentPanel;
	}
	
	/**
	 * Before/after paragraph spacing spinners with labels; the after pair is what the SPACE_AFTER
	 * updater controls.
	 */
	private JPanel getSpacingPanel(){
		if(spacingPanel==null){
			BorderLayout bl = new BorderLayout();
			bl.setHgap(5);
			bl.setVgap(5);					
			spacingPanel = new JPanel(bl);
			
			lblSpcBefore = new JLabel("--before paragraph");
			lblSpcAfter = new JLabel("--after paragraph");
			
			
			spSpcBefore = new EnhancedJSpinner();
			spSpcAfter = new EnhancedJSpinner();			
				
			GridLayout gl=new GridLayout(2,1);
			gl.setVgap(4);
			gl.setHgap(4);
		
			JPanel panel1= new JPanel(gl);
			panel1.setBorder(BorderFactory.createEmptyBorder(0,0,0,2));
			panel1.add(lblSpcBefore);
			panel1.add(lblSpcAfter);
			JPanel panel2= new JPanel();
			panel2.setLayout(gl);
			panel2.add(spSpcBefore);
			panel2.add(spSpcAfter);
		
			spacingPanel.add(panel1,BorderLayout.WEST);
			spacingPanel.add(panel2,BorderLayout.CENTER);

			Border outside = new TitledBorderWithMnemonics(spacingPanel,
					BorderFactory.createEtchedBorder(), "--Gaps");
			Border inside = BorderFactory.createEmptyBorder(2, 2, 2, 4);
			spacingPanel.setBorder(new CompoundBorder(outside, inside));
		}
		return spacingPanel;
	}
	
	/**
	 * First-line, left and right indent spinners beside their labels, on a 3-row grid shared by
	 * both columns.
	 */
	private JPanel getIndentPanel(){
		if(indentPanel==null){
			BorderLayout borderLayout= new BorderLayout();
			borderLayout.setHgap(5);
			borderLayout.setVgap(5);
					
			indentPanel=new JPanel();
			
			lblFirst = new JLabel("First");
			lblLeft = new JLabel("Left");
			lblRight = new JLabel("Right");
		
			spFirst = new EnhancedJSpinner();
			spLeft = new EnhancedJSpinner();
			spRight = new EnhancedJSpinner();
		
			GridLayout gl=new GridLayout(3,1);
			gl.setVgap(4);
			gl.setHgap(4);
		
			JPanel panel1= new JPanel(gl);
			panel1.setBorder(BorderFactory.createEmptyBorder(0,0,0,2));
			panel1.add(lblFirst);
			panel1.add(lblLeft);
			panel1.add(lblRight);
			JPanel panel2= new JPanel();
			panel2.setLayout(gl);
			panel2.add(spFirst);
			panel2.add(spLeft);
			panel2.add(spRight);
			
			indentPanel.setLayout(borderLayout);
				
			Border outside = new TitledBorderWithMnemonics(indentPanel,
					BorderFactory.createEtchedBorder(), "--Indent");
			Border inside = BorderFactory.createEmptyBorder(2, 2, 2, 4);
			indentPanel.setBorder(new CompoundBorder(outside, inside));
		
			indentPanel.add(panel1,BorderLayout.WEST);
			indentPanel.add(panel2,BorderLayout.CENTER);
		}
		return indentPanel;
	}
	
	/**
	 * Stacks the alignment radio buttons vertically in one group.
	 */
	private JPanel getAlignmentPanel(){
	if(alignmentPanel==null){
			
		alignmentPanel= new JPanel();
		alignmentPanel.setLayout(new BoxLayout(alignmentPanel,BoxLayout.Y_AXIS));
			
		// The hidden button belongs to the group so that selecting it leaves every visible
		// alignment choice unselected.
		rbAliNone = new JRadioButton();
		rbAliNone.setVisible(false);
		rbAliLeft = new JRadioButton("--Left");
		rbAliRight = new JRadioButton("--Right");
		rbAliCenter = new JRadioButton("--Center");
		rbAliJustify = new JRadioButton("--Justify");
		
		rbgAlignment = new ButtonGroup();
		rbgAlignment.add(rbAliNone); 
		rbgAlignment.add(rbAliLeft);
		rbgAlignment.add(rbAliRight);
		rbgAlignment.add(rbAliCenter);
		rbgAlignment.add(rbAliJustify);
		
		alignmentPanel.add(rbAliNone,null);
		alignmentPanel.add(rbAliLeft,null);
		alignmentPanel.add(rbAliRight,null);
		alignmentPanel.add(rbAliCenter,null);
		alignmentPanel.add(rbAliJustify,null);
		
		Border outside = new TitledBorderWithMnemonics(alignmentPanel,
				BorderFactory.createEtchedBorder(), "--Alignment");
		Border inside = BorderFactory.createEmptyBorder(2, 2, 2, 4);
		alignmentPanel.setBorder(new CompoundBorder(outside, inside));
		
	}
	return alignmentPanel;
}
		
	/**
	 * Reads the dialog's options from the "bulletsettingsdialog" sub-storage and calls each
	 * visibility setter only when the stored value differs from the current one. It then centers
	 * the dialog on the screen and then over its parent container.
	 */
	void loadOptions(OptionStorage optionStorage)
	{
		optionStorage = optionStorage.getSubStorage("bulletsettingsdialog");
		final BulletSettingsDialogOptions options =
			new BulletSettingsDialogOptions();
		options.load(optionStorage);
		if(options.isShowFont() != isShowFont())
			setShowFont(options.isShowFont());
		if(options.isShowColor() != isShowColor())
			setShowColor(options.isShowColor());
		
		final Container parent = getParent();
		setLocationRelativeTo(null);
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Stores the flag and lets getFontPanel apply it to the font panel.
	 */
	void setShowFont(boolean value)
	{
		mShowFont = value;
		getFontPanel().setVisible(mShowFont);
	}
	
	boolean isShowFont()
	{
		return mShowFont;
	}
	
	/**
	 * Uses lblGrColor and cpGrColor directly, so it requires getFormatPanel to have created them.
	 */
	void setShowColor(boolean value)
	{
		mShowColor = value;
		lblGrColor.setVisible(mShowColor);
		cpGrColor.setVisible(mShowColor);
	}
	
	boolean isShowColor()
	{
		return mShowColor;
	}
	
	
	
	Color getGrColor()
	{
		return mGrColor;
	}
	
	/**
	 * Keeps the model color for the next color dialog and shows its AWT conversion in the color
	 * panel.
	 */
	void setGrColor(Color grColor)
	{
		mGrColor = grColor;
		cpGrColor.set(SwingDeviceUtil.colorToAwtColor(grColor), true);
	}
	
	/**
	 * Creates the listener for handling color button events. 
	 * 
	 * @return The listener.
	 */
	ActionListener createButtonListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final IColorDialog colorDialog = mColorDialogFactory.newDialog(getGrColor());
				if (colorDialog.execute() == 1) {
					final Color result = colorDialog.getColor();
					if (result != null) 
						setGrColor(result);
				}
			}
		};
	}

	
	/**
	 * A JLabel that also acts as an Icon: it draws three sample bullets, each followed by two
	 * guide lines, or a centered NONE label. Metrics and placement come from the component it
	 * labels.
	 */
	private	class BulletPreviewPanel extends JLabel implements Icon{
		

		private static final long serialVersionUID = -5892390941784964853L;
		private static final int SPACE_X = 10;
		private static final int LINE_LENGTH = 70;
		/**
		 * Sample texts, one per line; for graphics bullets these are empty strings, so the text
		 * width is 0.
		 */
		private final String[] mBullets;
		private FontMetrics mFontMetrics;
		/**
		 * When true each line starts one step further right than the previous one; every caller in
		 * this file passes false.
		 */
		private final boolean mIndent;
		private final JComponent mLabelFor;
		private final BulletType mBulletType; 
		private final Color mBulletColor;
		private final Color mBulletBgColor;
		private final GraphicsBulletType mGraphicsBulletType;
		
		BulletPreviewPanel(String[] bullets, boolean indent, JComponent labelFor,
				BulletType bulletType, Color bulletColor, Color bulletBgColor)
		{
			mBullets = bullets;
			mIndent = indent;
			mLabelFor = labelFor;
			mBulletType = bulletType;
			mGraphicsBulletType = null;
			mBulletColor = bulletColor; 
                        mBulletBgColor = bulletBgColor;
		}

		BulletPreviewPanel(GraphicsBulletType graphicsBullettype, boolean indent, JComponent labelFor,
				Color bulletColor, Color bulletBgColor)
		{
			mBullets = new String[]{"" , "", ""};
			mIndent = indent;
			mLabelFor = labelFor;
			mBulletType = BulletType.GRAPHICS;
			mGraphicsBulletType = graphicsBullettype;
			mBulletColor = bulletColor; 
                        mBulletBgColor = bulletBgColor;
		}
		
		/**
		 * The label serves as a button's icon, so graphics, and with them font metrics, are taken
		 * from that button when it is set.
		 */
		public Graphics getGraphics() 
	    {
	     GraphicsEnvironment.getLocalGraphicsEnvironment();
	     if (mLabelFor == null) 
	       return super.getGraphics();
	     else
	       return mLabelFor.getGraphics();
	    }
		
		/**
		 * Baseline of line n: 20 + 35*n pixels, giving 20, 55, 90 for the three sample lines.
		 */
		private int getSpaceY(int lineNum)
		{
			return 20 + 20 * lineNum + 15 * lineNum;
		}

		/**
		 * Width is the widest sample plus the line length; height is getSpaceY(line count), for
		 * example 125 for three lines.
		 */
		public Dimension getPreferredSize()
		{
			return new Dimension(getBulletWidth(mBullets) + LINE_LENGTH, getSpaceY(mBullets.length));
		}

		/**
		 * Caches metrics once a graphics context exists; until then it returns null and is retried
		 * on each call.
		 */
		private FontMetrics getFontMetrics() 
		{
			if (mFontMetrics == null)
			{
				Graphics gr = getGraphics();
				if (gr != null)
					mFontMetrics = gr.getFontMetrics();
			}
			return mFontMetrics;
		}

		/**
		 * Widest sample text in pixels; without metrics it estimates 6 pixels per character of the
		 * first sample, so "(1)" gives 18.
		 */
		private int getBulletWidth(String[] bullets)
		{
			FontMetrics fm = getFontMetrics();
			int result = 0;
			if (fm != null)
			{
				int tmp = -1;
				for (int i = 0; i < bullets.length; i++)
				{
					tmp = fm.stringWidth(bullets[i]);
					if (tmp > result)
						result = tmp;
				}
			}
			else
			{
				if (bullets.length > 0)
					result =  DEFAULT_STRINGWIDTH * bullets[0].length();
			}
			return result;
		}

		public void paint(Graphics g)
		{
			super.paint(g);
			render(g, 0, 0);
		}
		
		/**
		 * Draws each sample line at baseline getSpaceY(i)+moveY, starting at moveX, or at SPACE_X
		 * when moveX is 0. The two guide lines start after the widest sample and lie near the
		 * strikethrough height, 15 pixels apart.
		 */
		void render(Graphics g, int moveX, int moveY)
		{
			if (mBullets == null)
				return;
			g.setColor(getForeground());
			FontMetrics fm = getFontMetrics();
			int strW = getBulletWidth(mBullets);
			int x = (moveX == 0 ? SPACE_X : moveX);
			int lineW = LINE_LENGTH;
			int startX = 0;
			for (int i = 0; i < mBullets.length; i++)
			{
				if (mIndent)
					startX += x;
				else
					startX = x;
				int y = getSpaceY(i) + moveY;
				double so = DEFAULT_STRIKETHROUGHOFFSET;
				int bi = DEFAULT_BASELINEINDEX;
				// NONE uses a bold font 2 points larger, centered on the button when there is one,
				// and restores the previous font so later painting is unaffected.
				if (mBulletType.equals(BulletType.NONE))
				{
					final Font bckFont = g.getFont();
					final Font newFont = new Font(bckFont.getName(), Font.BOLD, bckFont.getSize() + 2);
					g.setFont(newFont);
					if (mLabelFor != null)
					{
						int buttonWidth = mLabelFor.getWidth();
						int buttonHeight = mLabelFor.getHeight(); 
						g.drawString(getNoneButtonLabel(),
								(buttonWidth - strW) / 2, buttonHeight / 2);
					}
					else
						g.drawString(getNoneButtonLabel(), SPACE_X + startX + moveX, y);
					g.setFont(bckFont);
				}
				else if (BulletType.GRAPHICS.equals(mBulletType))
				{
					// With metrics, the real strikethrough offset and baseline index replace the
					// defaults; without them the default offset truncates to -3, so the lines fall
					// at y-3 and y+12.
					if (fm != null)
					{
						LineMetrics lm = fm.getLineMetrics(mBullets[i], g);
						so = lm.getStrikethroughOffset();
						bi = lm.getBaselineIndex();
					}
					drawGraphicSymbol(mGraphicsBulletType, g, so, startX, y, mBulletColor);
					// bi / 2 is integer division, so the baseline index moves the lines only in
					// whole steps.
					g.drawLine(SPACE_X + strW + x, y + (int)(so -  bi / 2),
							strW + x + lineW, y + (int)(so -  bi / 2)); 
					g.drawLine(SPACE_X + strW + x, y + (int)(so -  bi / 2) + 15,
							strW + x + lineW, y + (int)(so -  bi / 2) + 15);
				}
				else
				{
					if (fm != null)
					{	
						LineMetrics lm = fm.getLineMetrics(mBullets[i], g);
						so = lm.getStrikethroughOffset();
						bi = lm.getBaselineIndex();
						// The background fill uses the string bounds, shifted by the line's start
						// and baseline, and is painted before the text so the text stays on top.
						if (mBulletBgColor != null) {
							 final Rectangle2D stringBounds = fm.getStringBounds(mBullets[i], g);
							 g.setColor(SwingDeviceUtil.colorToAwtColor(mBulletBgColor)); 
							  g.fillRect((int) stringBounds.getX() + startX, (int) stringBounds.getY()+ y,
									  (int) stringBounds.getWidth(), (int) stringBounds.getHeight());
						}
					}
					
					setBulletColor(g, mBulletColor, java.awt.Color.BLACK);

					g.drawString(mBullets[i], startX,  y);
					// Guide lines are always black, whatever color the bullet used.
					g.setColor(java.awt.Color.BLACK);
					g.drawLine(SPACE_X + strW + x, y + (int)(so -  bi / 2),
							strW + x + lineW, y + (int)(so -  bi / 2)); 
					g.drawLine(SPACE_X + strW + x, y + (int)(so -  bi / 2) + 15,
							strW + x + lineW, y + (int)(so -  bi / 2) + 15);
				}
			}
		}
		
		/**
		 * Draws one shape ending near (x, y) with antialiasing turned on where the context
		 * supports it; the shape is chosen by the type's ident. Idents 2 and 3 draw a black square
		 * first and the bullet-colored square (light gray by default) on top, shifted 2 and 4
		 * pixels up-left, so the black square shows as a shadow. Unknown idents draw nothing.
		 */
		private void drawGraphicSymbol(GraphicsBulletType type, Graphics g, double so, int x, int y, Color bulletColor)
		{
			if(g instanceof Graphics2D) {
				final Graphics2D g2d = (Graphics2D)g;
			     g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			switch (type.getIdent())
			{
				case 0 :
					setBulletColor(g, bulletColor, java.awt.Color.BLACK);
					final int width = 6;
					
					// Ident 0 is a 6-pixel circle centered on x and on the strikethrough height,
					// outlined and then filled.
					g.drawOval(x - width / 2, y + (int)so - width / 2, width, width);
					g.fillOval(x - width / 2, y + (int)so - width / 2, width, width);

					break;
				case 1 :
					setBulletColor(g, bulletColor, java.awt.Color.BLACK);
					g.drawRect(x - 6, y - 6, 6, 6);
					g.fillRect(x - 6, y - 6, 6, 6);
					break;
				case 2 :
					g.setColor(java.awt.Color.BLACK);
					g.drawRect(x - 4, y - 4, 6, 6);
					g.fillRect(x - 4, y - 4, 6, 6);
					setBulletColor(g, bulletColor, java.awt.Color.LIGHT_GRAY);
					g.drawRect(x - 6, y - 6, 6, 6);
					g.fillRect(x - 6, y - 6, 6, 6);
					break;
				case 3 :
					g.setColor(java.awt.Color.BLACK);
					g.drawRect(x - 2, y - 2, 6, 6);
					g.fillRect(x - 2, y - 2, 6, 6);
					
					setBulletColor(g, bulletColor, java.awt.Color.LIGHT_GRAY);
					
					g.drawRect(x - 6, y - 6, 6, 6);
					g.fillRect(x - 6, y - 6, 6, 6);
					
					break;
				case 4 :
					setBulletColor(g, bulletColor, java.awt.Color.BLACK);
					// Ident 4 is a four-point polygon, 12 pixels tall and 6 wide, and ident 5
					// below is a three-point polygon.
					g.drawPolygon(new int[]{x - 2, x + 1, x - 2, x - 5}, new int[]
				       {y - 10, y - 4, y + 2, y - 4}, 4);
					g.fillPolygon(new int[]{x - 2, x + 1, x - 2, x - 5}, new int[]
             				       {y - 10, y - 4, y + 2, y - 4}, 4);
					break;
				case 5 :
					setBulletColor(g, bulletColor, java.awt.Color.BLACK);
					g.drawPolygon(new int[]{x - 4, x, x - 4}, new int[]
				       {y - 8, y - 4, y}, 3);
					g.fillPolygon(new int[]{x - 4, x, x - 4}, new int[]
           				       {y - 8, y - 4, y}, 3);
					break;
				default :
					break;
			}
			// Resets to black so the guide lines drawn after this call are not tinted.
			g.setColor(java.awt.Color.BLACK);
		}

		/**
		 * Sets up the color for bullets.
		 *  
		 * @param g The Graphics instance.
		 * @param bulletColor The Color instance for the bullet or <code>null</code>.
		 * @param defaultColor The default Color, if the given bulletColor is null. 
		 */
		private void setBulletColor(Graphics g, Color bulletColor, java.awt.Color defaultColor) {
			if(bulletColor != null)
				g.setColor(SwingDeviceUtil.colorToAwtColor(bulletColor));
			else
				g.setColor(defaultColor);
		}
		
		/**
		 * The icon size is the same as the preferred size, so buttons size themselves to the
		 * samples.
		 */
		public int getIconHeight()
		{
			return getPreferredSize().height;
		}

		public int getIconWidth()
		{
			return getPreferredSize().width;
		}
		
		/**
		 * The icon origin becomes the drawing offset; since render treats moveX 0 as "use
		 * SPACE_X", an icon at x 0 is drawn 10 pixels in.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			render(g, x, y);
		}	
	}

	/**
	 * Nested tabs: Format (level, format and font) and Paragraph (indent, alignment and spacing).
	 */
	private JTabbedPane getSettingsTabbedPane() {
		if (settingsTabbedPane == null) {
			settingsTabbedPane = new JTabbedPane();
			settingsTabbedPane.addTab(TAB_FORMAT,
					getLevelFormatFontPanel());
			settingsTabbedPane.addTab(TAB_PARAGRAPH,
					getIndentAlignmentSpacingPanel());
		}
		return settingsTabbedPane;
	}

	void setNoneButtonLabel(String grNoneLabel)
	{
		mNoneButtonLabel = grNoneLabel;
	}
	
	String getNoneButtonLabel()
	{
		return mNoneButtonLabel;
	}
	
	
	String getSelectColorCaption() 
	{
		return mSelectColorCaption;
	}
	
	void setSelectColorCaption(String selectColorCaption)
	{
		mSelectColorCaption = selectColorCaption;
	}
	
	/**
	 * Enables each registered updater unless its property name is a key of the map; a null map
	 * enables all of them. Example: a map holding "SPACE_AFTER" disables the after-paragraph
	 * spinner and its label.
	 */
	void setDisabledProperties(Map disabledProperties)
	{
		for (Map.Entry<String, ComponentStateUpdater> e : mComponentUpdaters.entrySet()) {
			final String propertyName = e.getKey();
			final ComponentStateUpdater updater = e.getValue();
			if (updater != null) {
				updater.setEnabled(disabledProperties == null || !disabledProperties.containsKey(propertyName));
			}
		}
	}
	
	/**
	 * Passes the flag to the updater registered for the name; unknown names are ignored.
	 */
	void temporarilyEnable(String propertyName, boolean value) {
		final ComponentStateUpdater updater = mComponentUpdaters.get(propertyName);
		if (updater != null) {
			updater.setTemporarilyEnabled(value);
		}
	}

}
