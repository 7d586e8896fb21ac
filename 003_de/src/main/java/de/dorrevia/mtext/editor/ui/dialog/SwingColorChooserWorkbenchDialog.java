/*
 * Shows a modal dialog for editing one color, either as RGB (three integer sliders from 0 to 255)
 * or as CMYK (four sliders holding fractions from 0 to 1 scaled by 10000), with a text field
 * beside each slider. The color being edited is kept in mColor and the active space in mRgb. A
 * slider change writes its value into the text fields, the fields are parsed back into mColor, and
 * the swatch button icon is redrawn from mColor. Switching color space, or taking a color from the
 * secondary chooser, converts mColor and moves the sliders while mUpdateColor is false, so the
 * slider events fired along the way cannot rebuild mColor. execute resets the result, reloads the
 * controls from mColor and blocks on the modal dialog until OK, Cancel or closing the window hides
 * it with result 1 or 128.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SwingColorChooserWorkbenchDialog extends SwingUIDialog implements IColorDialog
{
	/**
	 * Scale between a CMYK fraction and a slider position: 0.8 becomes 8000 on a slider, and 8000
	 * is shown as 0.8. Converting to int truncates, so a typed 0.12345 ends up at position 1234,
	 * that is 0.1234.
	 */
	private static final float CMYK_PRECISION = 10000;
	private static final int CMYK_SLIDER_MAX = 10000;
	private static final int BUTTON_IMAGE_WIDTH = 35;
	private static final int BUTTON_IMAGE_HEIGHT = 20;
	/**
	 * Minimum and value given to each slider at creation (range -1 to 0, value -1), kept until
	 * setupRGBSlider or setupCMYKSlider sets the real range.
	 */
	private static final int SPINNER_INITIALIZED_VALUE = -1;

	/**
	 * The color being edited. Whenever mRgb is false it must be a CMYKColor, because setupSliders
	 * and getCMYKColor cast it.
	 */
	private de.dorrevia.mtext.editor.device.Color mColor;

	private JPanel mMainPanel;
	private JPanel mContentPanel;
	private JPanel mButtonsPanel;
	private JPanel mColorComponentsPanel;
	private JPanel mColorSpacePanel;
	private JRadioButton mBtRgb;
	private JRadioButton mBtCmyk;
	private JButton mBtColorDialog;

	private JSlider mSlider1;
	private JSlider mSlider2;
	private JSlider mSlider3;
	private JSlider mSlider4;
	/**
	 * When false, setupColor leaves mColor alone, so slider events fired while code moves the
	 * sliders only refresh the text fields and the swatch.
	 */
	private boolean mUpdateColor = true;

	private JTextField mSliderText1;
	private JTextField mSliderText2;
	private JTextField mSliderText3;
	private JTextField mSliderText4;

	/**
	 * True for the RGB layout. It chooses which parser setupColor uses and whether the fourth
	 * slider is shown.
	 */
	private boolean mRgb;

	private JButton mBtOk;
	private JButton mBtCancel;
	/**
	 * Set by closeDialog: 1 for OK, 128 for Cancel or closing the window. execute resets it to 0
	 * before showing the dialog.
	 */
	private int mResult;
	private String mTitle;
	private Localizator mLocalizator;

	public SwingColorChooserWorkbenchDialog(
			Frame owner,
			DialogConfiguration configuration,
			de.dorrevia.mtext.editor.device.Color color,
			String title,
			Localizator localizator) throws HeadlessException
	{
		super(owner, configuration);
		mColor = color;
		mTitle = title;
		mLocalizator = localizator;
		// initialize builds every component through getMainPanel, so it must run before
		// initDialog, which uses the radio buttons, sliders and text fields.
		initialize();
		initDialog();
		setLocationRelativeTo(owner);
	}

	/**
	 * Same setup as the Frame-owner constructor, except that the dialog is not placed relative to
	 * the owner.
	 */
	public SwingColorChooserWorkbenchDialog(
			Dialog owner,
			DialogConfiguration configuration,
			de.dorrevia.mtext.editor.device.Color color,
			String title,
			Localizator localizator) throws HeadlessException
	{
		super(owner, configuration);
		mColor = color;
		mTitle = title;
		mLocalizator = localizator;
		initialize();
		initDialog();
	}

	private void initialize()
	{
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				// Closing the window counts as Cancel; this runs before the dispose set by
				// DISPOSE_ON_CLOSE.
				closeDialog(128);
			}
		});
		setContentPane(getMainPanel());
		setResizable(false);
		this.setTitle(mTitle);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setModal(true);
		setSize(360, 180);
	}

	/**
	 * Loads mColor into the controls. It selects the radio button for the color space, fills the
	 * text fields through handleColorSpace, positions the sliders and paints the swatch. A null
	 * color is replaced by black in RGB.
	 */
	private void initDialog()
	{
		if (mColor != null)
		{
			switch (mColor.getColorSpace())
			{
				case RGB:
					mBtRgb.setSelected(true);
					mBtCmyk.setSelected(false);
					handleColorSpace(true);
					break;

				case CMYK:
					mBtRgb.setSelected(false);
					mBtCmyk.setSelected(true);
					handleColorSpace(false);
					break;

				// For any other color space neither radio button is selected and handleColorSpace
				// is skipped. mRgb then keeps its earlier value and decides how setupSliders reads
				// mColor.
				default:
					mBtRgb.setSelected(false);
					mBtCmyk.setSelected(false);
			}
		}
		else
		{
			mColor = de.dorrevia.mtext.editor.device.Color.BLACK;
			mBtRgb.setSelected(true);
			mBtCmyk.setSelected(false);
			handleColorSpace(true);
		}
		setupSliders();
		setupButtonColor();
	}

	/**
	 * Each argument is read from mColor just before its slider is set, and each set can fire the
	 * slider listener. Callers that change the color space clear mUpdateColor first, so those
	 * events do not rewrite mColor in between.
	 */
	private void setupSliders()
	{
		if (mRgb)
		{
			setupRGBSlider(mSlider1, mColor.r());
			setupRGBSlider(mSlider2, mColor.g());
			setupRGBSlider(mSlider3, mColor.b());
		}
		else
		{
			// Example: a cyan of 0.8 becomes slider position 8000.
			setupCMYKSlider(mSlider1, (int) (((CMYKColor) mColor).c() * CMYK_PRECISION));
			setupCMYKSlider(mSlider2, (int) (((CMYKColor) mColor).m() * CMYK_PRECISION));
			setupCMYKSlider(mSlider3, (int) (((CMYKColor) mColor).y() * CMYK_PRECISION));
			setupCMYKSlider(mSlider4, (int) (((CMYKColor) mColor).k() * CMYK_PRECISION));
		}

	}

	private void setupRGBSlider(JSlider slider, int selection)
	{
		slider.setMaximum(255);
		slider.setMinimum(0);
		slider.setValue(selection);
	}

	private void setupCMYKSlider(JSlider slider, int selection)
	{
		slider.setMaximum(CMYK_SLIDER_MAX);
		slider.setMinimum(0);
		slider.setValue(selection);
	}

	/**
	 * Switches the text fields to the chosen space, using the current mColor. For CMYK it converts
	 * mColor with Color.toCMYK and stores the result, which keeps mColor a CMYKColor in CMYK mode.
	 * For RGB, mColor is left as it is, possibly still a CMYKColor, until a slider or text edit
	 * rebuilds it.
	 */
	private void handleColorSpace(boolean rgb)
	{
		mRgb = rgb;

		if (rgb)
		{
			mSliderText1.setText(Integer.toString(mColor.r()));
			mSliderText2.setText(Integer.toString(mColor.g()));
			mSliderText3.setText(Integer.toString(mColor.b()));
		}
		else
		{
			CMYKColor cmyk = de.dorrevia.mtext.editor.device.Color.toCMYK(mColor);
			mSliderText1.setText(Float.toString(cmyk.c()));
			mSliderText2.setText(Float.toString(cmyk.m()));
			mSliderText3.setText(Float.toString(cmyk.y()));
			mSliderText4.setText(Float.toString(cmyk.k()));
			mColor = cmyk;
		}

		// The fourth slider and field hold K and are shown only in CMYK mode.
		mSlider4.setVisible(!rgb);
		mSliderText4.setVisible(!rgb);
	}

	private JPanel getMainPanel()
	{
		if (mMainPanel == null)
		{
			mMainPanel = new JPanel();
			mMainPanel.setLayout(new BorderLayout());
			mMainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			mMainPanel.add(getContentPanel(), BorderLayout.CENTER);
			mMainPanel.add(getButtonsPanel(), BorderLayout.SOUTH);
		}
		return mMainPanel;
	}

	/**
	 * Copies every slider position into its text field; for CMYK the position is divided by
	 * CMYK_PRECISION, so 2500 is shown as 0.25. It runs first in the slider listener so that
	 * setupColor parses the new values.
	 */
	private void setupSliderText()
	{
		int s1 = mSlider1.getValue();
		int s2 = mSlider2.getValue();
		int s3 = mSlider3.getValue();
		int s4 = mSlider4.getValue();

		if (mRgb)
		{
			mSliderText1.setText(String.valueOf(s1));
			mSliderText2.setText(String.valueOf(s2));
			mSliderText3.setText(String.valueOf(s3));
		}
		else
		{
			// CMYK - Anteile von 0 bis 1 mit vier Nachkommastellen
			mSliderText1.setText(String.valueOf((float) s1 / CMYK_PRECISION));
			mSliderText2.setText(String.valueOf((float) s2 / CMYK_PRECISION));
			mSliderText3.setText(String.valueOf((float) s3 / CMYK_PRECISION));
			mSliderText4.setText(String.valueOf((float) s4 / CMYK_PRECISION));
		}
	}

	private JPanel getContentPanel()
	{
		if (mContentPanel == null)
		{
			mContentPanel = new JPanel();
			mContentPanel.setLayout(new BorderLayout());
			mContentPanel.add(getColorSpacePanel(), BorderLayout.WEST);
			mContentPanel.add(getColorComponentsPanel(), BorderLayout.CENTER);
		}
		return mContentPanel;
	}

	private Component getColorComponentsPanel()
	{
		if (mColorComponentsPanel == null)
		{
			mColorComponentsPanel = new JPanel();
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			mColorComponentsPanel.setLayout(gb);

			mSlider1 = createSlider();
			// Four rows, each with the slider in column 0 and the text field in column 1; weighty
			// 1 spreads the rows over the panel height. setConstraints stores a copy, so the one
			// constraints object can be reused for every cell.
			c.weighty = 1;
			c.gridx = 0;
			c.gridy = 0;
			gb.setConstraints(mSlider1, c);
			mColorComponentsPanel.add(mSlider1);
			mSliderText1 = createSliderText();
			c.gridx = 1;
			gb.setConstraints(mSliderText1, c);
			mColorComponentsPanel.add(mSliderText1);

			mSlider2 = createSlider();
			c.gridy = 1;
			c.gridx = 0;
			gb.setConstraints(mSlider2, c);
			mColorComponentsPanel.add(mSlider2);
			mSliderText2 = createSliderText();
			c.gridx = 1;
			gb.setConstraints(mSliderText2, c);
			mColorComponentsPanel.add(mSliderText2);

			mSlider3 = createSlider();
			c.gridy = 2;
			c.gridx = 0;
			gb.setConstraints(mSlider3, c);
			mColorComponentsPanel.add(mSlider3);
			mSliderText3 = createSliderText();
			c.gridx = 1;
			gb.setConstraints(mSliderText3, c);
			mColorComponentsPanel.add(mSliderText3);

			mSlider4 = createSlider();
			c.gridy = 3;
			c.gridx = 0;
			gb.setConstraints(mSlider4, c);
			mColorComponentsPanel.add(mSlider4);
			mSliderText4 = createSliderText();
			c.gridx = 1;
			gb.setConstraints(mSliderText4, c);
			mColorComponentsPanel.add(mSliderText4);
		}
		return mColorComponentsPanel;
	}

	private JTextField createSliderText()
	{
		JTextField text = new JTextField(5);
		// Leaving a field commits its text. setupColor parses all fields into mColor, then
		// setupSliders moves the sliders to match, and their events rewrite the fields from the
		// slider positions, so 0.12345 becomes 0.1234.
		text.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				setupColor();
				setupSliders();
			}

			@Override
			public void focusGained(FocusEvent e)
			{
			}
		});
		return text;
	}

	private JSlider createSlider()
	{
		// Every change, whether from the user or from setupRGBSlider or setupCMYKSlider, updates
		// the text, rebuilds the color and repaints the swatch, in that order.
		JSlider slider = new JSlider(JSlider.HORIZONTAL, SPINNER_INITIALIZED_VALUE, 0, SPINNER_INITIALIZED_VALUE);
		slider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				setupSliderText();
				setupColor();
				setupButtonColor();
			}
		});
		return slider;
	}

	/**
	 * Rebuilds mColor from the text fields of the active space, unless mUpdateColor is false.
	 */
	private void setupColor()
	{
		if (!mUpdateColor)
		{
			return;
		}

		if (mRgb)
		{
			mColor = getRGBColor();
		}
		else
		{
			mColor = getCMYKColor();
		}
	}

	/**
	 * Parses each of the four fields. A field that does not hold a float from 0 to 1 falls back to
	 * that component of the current mColor, which must be a CMYKColor, and its text is reset, so
	 * typing 1.5 for C keeps the old C.
	 */
	private de.dorrevia.mtext.editor.device.Color getCMYKColor()
	{
		String sC = mSliderText1.getText();
		String sM = mSliderText2.getText();
		String sY = mSliderText3.getText();
		String sK = mSliderText4.getText();

		float c;
		if (isValidCMYKComponent(sC))
		{
			c = Float.parseFloat(sC);
		}
		else
		{
			c = ((CMYKColor) mColor).c();
			mSliderText1.setText(String.valueOf(c));
		}

		float m;
		if (isValidCMYKComponent(sM))
		{
			m = Float.parseFloat(sM);
		}
		else
		{
			m = ((CMYKColor) mColor).m();
			mSliderText2.setText(String.valueOf(m));
		}

		float y;
		if (isValidCMYKComponent(sY))
		{
			y = Float.parseFloat(sY);
		}
		else
		{
			y = ((CMYKColor) mColor).y();
			mSliderText3.setText(String.valueOf(y));
		}

		float k;
		if (isValidCMYKComponent(sK))
		{
			k = Float.parseFloat(sK);
		}
		else
		{
			k = ((CMYKColor) mColor).k();
			mSliderText4.setText(String.valueOf(k));
		}

		return new de.dorrevia.mtext.editor.device.CMYKColor(c, m, y, k);
	}

	/**
	 * Rejects text that does not parse as a float, and values below 0 or above 1.
	 */
	private boolean isValidCMYKComponent(String str)
	{
		try
		{
			float number = Float.parseFloat(str);
			if (number < 0.0f)
			{
				return false;
			}
			if (number > 1.0f)
			{
				return false;
			}
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Same scheme as getCMYKColor for three integer fields: text that does not parse or lies
	 * outside 0 to 255, such as 300, keeps the current component and resets its field.
	 */
	private de.dorrevia.mtext.editor.device.Color getRGBColor()
	{
		String sR = mSliderText1.getText();
		String sG = mSliderText2.getText();
		String sB = mSliderText3.getText();

		int r;
		if (isValidRGBComponent(sR))
		{
			r = Integer.parseInt(sR);
		}
		else
		{
			r = mColor.r();
			mSliderText1.setText(String.valueOf(r));
		}

		int g;
		if (isValidRGBComponent(sG))
		{
			g = Integer.parseInt(sG);
		}
		else
		{
			g = mColor.g();
			mSliderText2.setText(String.valueOf(g));
		}

		int b;
		if (isValidRGBComponent(sB))
		{
			b = Integer.parseInt(sB);
		}
		else
		{
			b = mColor.b();
			mSliderText3.setText(String.valueOf(b));
		}

		return new de.dorrevia.mtext.editor.device.Color(r, g, b);
	}

	/**
	 * Accepts integers from 0 to 255 inclusive.
	 */
	private boolean isValidRGBComponent(String str)
	{
		try
		{
			int number = Integer.parseInt(str);
			if (number < 0)
			{
				return false;
			}
			if (number > 255)
			{
				return false;
			}
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private Component getColorSpacePanel()
	{
		if (mColorSpacePanel == null)
		{
			mColorSpacePanel = new JPanel();
			mColorSpacePanel.setLayout(new BoxLayout(mColorSpacePanel, BoxLayout.Y_AXIS));
			mColorSpacePanel.setBorder(new EmptyBorder(10, 5, 5, 5));
			mBtRgb = new JRadioButton("RGB");
			mBtRgb.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// mUpdateColor is cleared while the space changes. setupSliders fires slider
					// events whose text fields still hold old-space positions (an RGB value of 200
					// would read as C 0.02), and rebuilding mColor from them would corrupt the
					// components not yet applied.
					mUpdateColor = false;
					handleColorSpace(true);
					setupSliders();
					mUpdateColor = true;
				}
			});
			mBtCmyk = new JRadioButton("CMYK");
			mBtCmyk.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					mUpdateColor = false;
					handleColorSpace(false);
					setupSliders();
					mUpdateColor = true;
				}
			});
			ButtonGroup group = new ButtonGroup();
			group.add(mBtRgb);
			group.add(mBtCmyk);
			mColorSpacePanel.add(mBtRgb);
			mColorSpacePanel.add(mBtCmyk);

			// Swatch button that shows the current color and opens the full color chooser,
			// starting from mColor.
			mBtColorDialog = new JButton();
			mBtColorDialog.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					SwingColorChooserDialog dlg = new SwingColorChooserDialog(mTitle, getAwtColor(), mColorSpacePanel,
							getUIConfiguration());
					dlg.execute();
					Color color = dlg.getColor();
					// A null result leaves the dialog unchanged.
					if (color != null)
					{
						mUpdateColor = false;
						mColor = color;
						// Re-applying the current space converts the picked color to CMYK when
						// needed. mUpdateColor is off for the same reason as in the radio
						// handlers.
						handleColorSpace(mRgb);
						setupSliders();
						setupButtonColor();
						mUpdateColor = true;
					}
				}
			});
			mColorSpacePanel.add(mBtColorDialog);
		}
		return mColorSpacePanel;
	}

	/**
	 * Paints a 35 by 20 icon filled with the current color. The fill covers 34 by 19 pixels, and
	 * drawRect outlines it in black out to column 34 and row 19.
	 */
	private void setupButtonColor()
	{
		int w = BUTTON_IMAGE_WIDTH;
		int h = BUTTON_IMAGE_HEIGHT;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.getGraphics();
		g.setColor(getAwtColor());
		g.fillRect(0, 0, w - 1, h - 1);
		g.setColor(java.awt.Color.BLACK);
		g.drawRect(0, 0, w - 1, h - 1);
		ImageIcon icon = new ImageIcon(bi);
		mBtColorDialog.setIcon(icon);
	}

	private JPanel getButtonsPanel()
	{
		if (mButtonsPanel == null)
		{
			mButtonsPanel = new JPanel();
			mButtonsPanel.setLayout(new BorderLayout());
			JPanel buttonsPanel = new JPanel(new GridLayout(1, 2));
			mBtOk = new JButton(mLocalizator.getString("WorkbenchColorDialogOK_BUTTON"));
			mBtOk.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					performOk();
				}
			});
			mBtCancel = new JButton(mLocalizator.getString("WorkbenchColorDialogCANCEL_BUTTON"));
			mBtCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					perfomCancel();
				}
			});
			buttonsPanel.add(mBtOk);
			buttonsPanel.add(mBtCancel);
			mButtonsPanel.add(buttonsPanel, BorderLayout.EAST);
			mButtonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		}
		return mButtonsPanel;
	}

	private void performOk()
	{
		closeDialog(1);
	}

	private void perfomCancel()
	{
		closeDialog(128);
	}

	/**
	 * Stores the result and hides the dialog. Hiding ends the blocking setVisible(true) in open,
	 * so execute can return mResult.
	 */
	void closeDialog(int result)
	{
		mResult = result;
		this.setVisible(false);
	}

	public void open()
	{
		this.setVisible(true);
	}

	/**
	 * In RGB mode a plain Color is built from r, g and b, because mColor may still be a CMYKColor
	 * after switching to RGB. In CMYK mode mColor is returned as it is.
	 */
	public de.dorrevia.mtext.editor.device.Color getColor()
	{
		if (mRgb)
		{
			return new de.dorrevia.mtext.editor.device.Color(mColor.r(), mColor.g(), mColor.b());
		}
		return mColor;
	}

	@Override
	public java.awt.Color getAwtColor()
	{
		return SwingDeviceUtil.colorToAwtColor(mColor);
	}

	/**
	 * Resets the result to 0 and reloads the controls from the current mColor, which keeps the
	 * edits of any earlier run. It then blocks while the modal dialog is shown and returns 1 for
	 * OK or 128 for Cancel.
	 */
	public int execute()
	{
		mResult = 0;
		initDialog();
		open();
		return mResult;
	}

	/**
	 * Demo: shows the dialog with a CMYK color and prints the chosen color when OK is pressed.
	 */
	public static void main(String[] args) throws Exception
	{
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		de.dorrevia.mtext.editor.device.Color color = new CMYKColor(0.8f, 0.0f, 0.0f, 0.6f);
		SwingColorChooserWorkbenchDialog dlg =
				new SwingColorChooserWorkbenchDialog((Dialog) null, new DialogConfiguration(0), color, "Color", SwingLocalizator.getLocalizator(DialogResources.class.getName()));
		if (dlg.execute() == 1)
		{
			System.out.println(dlg.getColor());
		}
		System.exit(0);
	}
}
