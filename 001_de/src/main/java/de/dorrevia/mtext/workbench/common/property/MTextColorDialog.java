/*
 * Provides a modal dialog for picking a color in RGB or CMYK, with an optional "none" choice,
 * using four slider and text-field pairs plus a push button that opens the native color chooser
 * and shows a swatch of the current color. All handlers share two pieces of state: mColor, the
 * working color that is replaced on each edit and holds a CMYKColor while CMYK is selected, and
 * mCurrentButton, the active color space. Moving a slider updates its text, then parses the text
 * into mColor. Leaving a text field parses the text into mColor, then moves the sliders.
 * setShowNoneButton and setColor must be called before the dialog area is built, and getColor
 * reads the final state.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements the MText property dialog for colors.
 */
public class MTextColorDialog extends Dialog
{
  // slider text entry field width
  private static final int SLIDER_TEXT_FIELD_WIDTH = 30;

  // RGB slider values
  private static final int RGB_SLIDER_MAX = 255;
  /**
   * The SWT slider maximum is set to 255 + 15 = 270, because a slider's selection can only reach
   * its maximum minus the thumb, which gives a usable range of 0..255.
   */
  private static final int RGB_SLIDER_THUMB = 15;
  private static final int RGB_SLIDER_INCREMENT = 15;

  // CMYK slider values (floats can't be directly assigned to sliders,
  // so components are scaled by CMYK_PRECISION)
  private static final float CMYK_PRECISION = 10_000;

  /**
   * CMYK components in 0..1 are stored on the sliders as ints scaled by 10,000, so 0.25 becomes
   * 2500; an increment of 1000 steps by 0.1, and the maximum of 10,000 + 10 lets the selection
   * reach exactly 10,000.
   */
  private static final int CMYK_SLIDER_INCREMENT = 1_000;
  private static final int CMYK_SLIDER_MAX = 10_000;
  private static final int CMYK_SLIDER_THUMB = 10;

  // sliders for colors
  private Slider mSlider1;
  /**
   * Each text field mirrors the slider before it; pairs one to three hold r, g, b or c, m, y, the
   * fourth pair holds k and is hidden in RGB mode.
   */
  private Text mSliderText1;
  private Slider mSlider2;
  private Text mSliderText2;
  private Slider mSlider3;
  private Text mSliderText3;
  private Slider mSlider4;
  private Text mSliderText4;

  // color spaces
  private Button mBtNone;
  /**
   * mBtNone is only created when mShowNoneButton was true at creation time, so it can be null.
   */
  private Button mBtRgb;
  private Button mBtCmyk;

  // holds color set in creation
  private Color mColor;

  // holds current color space
  private Button mCurrentButton;

  // shows button for color choosing dialog
  private Button mBtColorDialog;

  // indicates if a button for "no color" should be shown
  private boolean mShowNoneButton = false;

  // updates the color when a component text field loses the focus
  private FocusListener mColorComponentsFocusListener = new FocusListener()
  {
    // Parses the text fields into mColor, resetting invalid entries, and only then repositions the
    // sliders and swatch so they reflect the parsed color.
    @Override public void focusLost(FocusEvent e)
    {
      setupColor();
      setupSliderPositions();
      setupButtonColor();
    }

    @Override public void focusGained(FocusEvent e)
    {
    }
  };

  /**
   * A null color is allowed; initialize then falls back to black in RGB.
   */
  public MTextColorDialog(Shell parentShell, Color color)
  {
    super(parentShell);
    setShellStyle(SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
    mColor = color;
  }

  /**
   * mColor stays null until setColor is called or initialize defaults it to black.
   */
  public MTextColorDialog(Shell parentShell)
  {
    super(parentShell);
    setShellStyle(SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
  }

  /**
   * Sets if a button for setting "no color" should be displayed.
   * @param showNoneButton Show corresponding button?
   */
  public void setShowNoneButton(boolean showNoneButton)
  {
    // Takes effect only if set before the dialog area is created, since button creation and
    // initialize both read it.
    mShowNoneButton = showNoneButton;
  }

  /**
   * Sets slider positions depending on current color space.
   */
  private void setupSliderPositions()
  {
    // set slider positions
    if (mCurrentButton == mBtRgb)
    {
      setupRGBSlider(mSlider1, mColor.r());
      setupRGBSlider(mSlider2, mColor.g());
      setupRGBSlider(mSlider3, mColor.b());
    }
    else if (mCurrentButton == mBtCmyk)
    {
      // The cast relies on handleColorSpace having replaced mColor with a CMYKColor when CMYK was
      // chosen; c = 0.5 gives selection 5000, and the int cast truncates, so 0.12345 gives 1234.
      setupCMYKSlider(mSlider1, (int) (((CMYKColor) mColor).c() * CMYK_PRECISION));
      setupCMYKSlider(mSlider2, (int) (((CMYKColor) mColor).m() * CMYK_PRECISION));
      setupCMYKSlider(mSlider3, (int) (((CMYKColor) mColor).y() * CMYK_PRECISION));
      setupCMYKSlider(mSlider4, (int) (((CMYKColor) mColor).k() * CMYK_PRECISION));
    }
  }

  private void setupCMYKSlider(Slider slider, int selection)
  {
    slider.setThumb(CMYK_SLIDER_THUMB);
    slider.setIncrement(CMYK_SLIDER_INCREMENT);
    // Adding the thumb to the maximum lets the highest selection equal CMYK_SLIDER_MAX.
    slider.setMaximum(CMYK_SLIDER_MAX + CMYK_SLIDER_THUMB);
    slider.setSelection(selection);
  }

  private void setupRGBSlider(Slider slider, int selection)
  {
    slider.setThumb(RGB_SLIDER_THUMB);
    slider.setIncrement(RGB_SLIDER_INCREMENT);
    slider.setMaximum(RGB_SLIDER_MAX + RGB_SLIDER_THUMB);
    slider.setSelection(selection);
  }

  private MTextColorDialog getDialog()
  {
    return this;
  }

  private void setupSliderText()
  {
    // set text for sliders
    int s1 = mSlider1.getSelection();
    int s2 = mSlider2.getSelection();
    int s3 = mSlider3.getSelection();
    int s4 = mSlider4.getSelection();

    // RGB shows the raw selection; CMYK divides by the float precision, so 2500 is shown as
    // "0.25".
    if (mCurrentButton == mBtRgb)
    {
      mSliderText1.setText(String.valueOf(s1));
      mSliderText2.setText(String.valueOf(s2));
      mSliderText3.setText(String.valueOf(s3));
    }
    else if (mCurrentButton == mBtCmyk)
    {
      mSliderText1.setText(String.valueOf(s1 / CMYK_PRECISION));
      mSliderText2.setText(String.valueOf(s2 / CMYK_PRECISION));
      mSliderText3.setText(String.valueOf(s3 / CMYK_PRECISION));
      mSliderText4.setText(String.valueOf(s4 / CMYK_PRECISION));
    }
  }

  public void setColor(Color color)
  {
    mColor = color;
  }

  /**
   * Builds a two-column grid with the color-space buttons on the left and the sliders on the
   * right; all widgets must exist before initialize sets their selection and text.
   */
  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite comp = new Composite(parent, SWT.NONE);

    comp.setLayout(new GridLayout(2, false));
    comp.setLayoutData(new GridData(GridData.FILL_BOTH));

    createColorSpaceRadioButtons(comp);
    createColorComponentsSliders(comp);

    // initialize dialog
    getShell().setText(Messages.getString("MTextColorDialog.COLOR_DIALOG_TITLE")); //$NON-NLS-1$
    initialize();

    return parent;
  }

  private void initialize()
  {
    if (mColor != null)
    {
      // When the none button is shown and the incoming color's ident equals 22, the dialog starts
      // in the none state with sliders disabled.
      if (mShowNoneButton && mColor.getIdent() == 22)
      {
        mBtNone.setSelection(true);
        handleColorSpace(mBtNone);
      }
      else
      {
        switch (mColor.getColorSpace())
        {
          case RGB:
            mBtRgb.setSelection(true);
            handleColorSpace(mBtRgb);
            break;
          case CMYK:
            mBtCmyk.setSelection(true);
            handleColorSpace(mBtCmyk);
            break;
          // For any other color space neither radio is selected and mCurrentButton stays unset, so
          // the sliders keep their defaults and the text fields stay empty.
          default:
            mBtRgb.setSelection(false);
            mBtCmyk.setSelection(false);
        }
      }
    }
    else
    {
      // set pure black as default in other cases
      mColor = new Color(0, 0, 0);
      mBtRgb.setSelection(true);
      handleColorSpace(mBtRgb);
    }

    // Runs for every branch, so sliders and swatch start from the resolved mColor.
    setupSliderPositions();
    setupButtonColor();
  }

  /**
   * Create the interface for the color component sliders.
   */
  private void createColorComponentsSliders(Composite parent)
  {
    // A two-column grid puts each slider and its text field on one row.
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout(2, false));
    comp.setLayoutData(new GridData(GridData.FILL_BOTH));

    mSlider1 = createSlider(comp);
    mSliderText1 = createSliderTextField(comp);
    mSlider2 = createSlider(comp);
    mSliderText2 = createSliderTextField(comp);
    mSlider3 = createSlider(comp);
    mSliderText3 = createSliderTextField(comp);
    mSlider4 = createSlider(comp);
    mSliderText4 = createSliderTextField(comp);
  }

  private Text createSliderTextField(Composite parent)
  {
    Text text = new Text(parent, SWT.BORDER);
    GridData gd = new GridData();
    gd.widthHint = SLIDER_TEXT_FIELD_WIDTH;
    text.setLayoutData(gd);
    // All four fields share one focus listener, so leaving any of them re-parses every component.
    text.addFocusListener(mColorComponentsFocusListener);

    return text;
  }

  private Slider createSlider(Composite parent)
  {
    Slider slider = new Slider(parent, SWT.HORIZONTAL);
    // Data flows slider → text → color: the text is written from the slider first because
    // setupColor reads only the text fields; the sliders themselves are not repositioned here.
    slider.addSelectionListener(new SelectionListener()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        setupSliderText();

        // update color
        setupColor();
        setupButtonColor();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });

    return slider;
  }

  private void createColorSpaceRadioButtons(Composite parent)
  {
    // radio button for color space
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout(1, false));
    comp.setLayoutData(new GridData(GridData.FILL_BOTH));

    if (mShowNoneButton)
    {
      mBtNone = new Button(comp, SWT.RADIO);
      mBtNone.setText(Messages.getString("MTextColorDialog.NONE_LABEL")); //$NON-NLS-1$
      mBtNone.addSelectionListener(new SelectionListener()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          // handleColorSpace disables the sliders, setupColor stores Color.NONE, and
          // setupSliderPositions then changes nothing because neither slider branch matches.
          handleColorSpace((Button) e.getSource());
          setupColor();
          setupSliderPositions();
          setupButtonColor();
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e)
        {
        }
      });
    }

    mBtRgb = new Button(comp, SWT.RADIO);
    mBtRgb.setText("RGB"); //$NON-NLS-1$
    mBtRgb.addSelectionListener(new SelectionListener()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Fills the text fields from the existing mColor and positions the sliders without
        // re-parsing, so an mColor still holding a CMYKColor is read through r(), g() and b().
        handleColorSpace((Button) e.getSource());
        setupSliderPositions();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });

    mBtCmyk = new Button(comp, SWT.RADIO);
    mBtCmyk.setText("CMYK"); //$NON-NLS-1$
    mBtCmyk.addSelectionListener(new SelectionListener()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // handleColorSpace converts mColor to CMYK and stores it, which the casts in
        // setupSliderPositions then rely on.
        handleColorSpace((Button) e.getSource());
        setupSliderPositions();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });

    // button for color choosing dialog
    mBtColorDialog = new Button(comp, SWT.PUSH);
    // Frees the swatch image together with the button, since the image outlives each setImage
    // call.
    mBtColorDialog.addDisposeListener((e) -> disposeColorButtonImage());
    mBtColorDialog.addSelectionListener(new SelectionListener()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The native chooser is seeded with the current RGB components; a null result means it was
        // cancelled and nothing changes.
        ColorDialog cl = new ColorDialog(getDialog().getShell());
        cl.setRGB(new RGB(mColor.r(), mColor.g(), mColor.b()));
        RGB rgb = cl.open();
        if (rgb != null)
        {
          // A picked color always switches to RGB. The radios are set by hand because programmatic
          // setSelection fires no selection event and does not clear the other radios.
          mColor = new Color(rgb.red, rgb.green, rgb.blue);
          mBtRgb.setSelection(true);
          mBtCmyk.setSelection(false);
          if (mBtNone != null)
          {
            mBtNone.setSelection(false);
          }
          handleColorSpace(mBtRgb);
          setupButtonColor();
          setupSliderPositions();
        }
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    });
  }

  /**
   * Disposes image if one is set.
   */
  private void disposeColorButtonImage()
  {
    Image image = mBtColorDialog.getImage();
    if (image != null)
    {
      image.dispose();
    }
  }

  /**
   * Sets the color of the color choosing dialog button.
   */
  private void setupButtonColor()
  {
    // The new image is created before the old one is disposed, so the button keeps its previous
    // swatch when no current Display exists.
    Image image = createColorButtonImage();
    if (image != null)
    {
      disposeColorButtonImage();
      mBtColorDialog.setImage(image);
    }
  }

  private Image createColorButtonImage()
  {
    Display display = Display.getCurrent();
    if (display != null)
    {
      // Draws a 48×16 swatch filled with mColor and given a black border; the width and height are
      // reduced by 1 because SWT's drawRectangle covers width + 1 pixels.
      Image image = new Image(display, 48, 16);
      org.eclipse.swt.graphics.Color color = ResourceHelper.getColor(display, mColor);
      GC gc = new GC(image);
      try
      {
        gc.setBackground(color);
        Rectangle bounds = image.getBounds();
        gc.fillRectangle(bounds);
        gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
        gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
      }
      finally
      {
        // The SWT color and GC are released in any case, while the image is returned for the
        // button to own.
        ResourceHelper.destroyColor(color);
        gc.dispose();
      }

      return image;
    }

    return null;
  }

  /**
   * Called when a color space is selected. The slider text fields
   * get their values.
   */
  private void handleColorSpace(Button currentButton)
  {
    // Recorded first because setupColor, setupSliderPositions and getColor all branch on it.
    mCurrentButton = currentButton;

    // enable sliders and text fields
    enableSliders();

    // Sliders are always enabled first; the none branch disables them again.
    if (currentButton == mBtRgb)
    {
      // set text for sliders
      mSliderText1.setText(Integer.toString(mColor.r()));
      mSliderText2.setText(Integer.toString(mColor.g()));
      mSliderText3.setText(Integer.toString(mColor.b()));

      // hide slider 4
      mSlider4.setVisible(false);
      mSliderText4.setVisible(false);
    }
    else if (currentButton == mBtCmyk)
    {
      // From here mColor is a CMYKColor, which the casts in getCMYKColor and setupSliderPositions
      // rely on.
      CMYKColor cmyk = Color.toCMYK(mColor);
      // set text for sliders
      mSliderText1.setText(Float.toString((cmyk.c())));
      mSliderText2.setText(Float.toString((cmyk.m())));
      mSliderText3.setText(Float.toString((cmyk.y())));
      mSliderText4.setText(Float.toString((cmyk.k())));
      mSlider4.setVisible(true);
      mSliderText4.setVisible(true);
      mColor = cmyk;
    }
    else if (currentButton == mBtNone)
    {
      disableSliders();
    }
  }

  private void setSliders(boolean enable)
  {
    mSliderText1.setEnabled(enable);
    mSliderText2.setEnabled(enable);
    mSliderText3.setEnabled(enable);
    mSliderText4.setEnabled(enable);
    mSlider1.setEnabled(enable);
    mSlider2.setEnabled(enable);
    mSlider3.setEnabled(enable);
    mSlider4.setEnabled(enable);
  }

  private void disableSliders()
  {
    setSliders(false);
  }

  private void enableSliders()
  {
    setSliders(true);
  }

  /**
   * Retrieves currently set color.
   */
  public Color getColor()
  {
    // Builds a plain Color from the components even if mColor still holds a CMYKColor from an
    // earlier CMYK selection.
    if (mCurrentButton == mBtRgb)
    {
      // return a new instance
      return new Color(mColor.r(), mColor.g(), mColor.b());
    }
    else if (mCurrentButton == mBtCmyk)
    {
      return mColor;
    }
    else if (mCurrentButton == mBtNone)
    {
      return Color.NONE;
    }
    else
    {
      // Reached when no color space was selected, for example when the initial color had an
      // unsupported space.
      return null;
    }
  }

  /**
   * Updates the color from the component text fields of the current color space.
   */
  private void setupColor()
  {

    // Reads the text fields, not the sliders, so callers must update the text first when the
    // sliders changed.
    if (mCurrentButton == mBtRgb)
    {
      mColor = getRGBColor();
    }
    else if (mCurrentButton == mBtCmyk)
    {
      mColor = getCMYKColor();
    }
    else if (mCurrentButton == mBtNone)
    {
      mColor = Color.NONE;
    }
  }

  /**
   * Each component is parsed if it lies in 0..1; otherwise the previous component of mColor is
   * kept and written back to the field, so "1.5" reverts to the old value.
   */
  private CMYKColor getCMYKColor()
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

    return new CMYKColor(c, m, y, k);
  }

  /**
   * Accepts any float parse within 0..1 inclusive; text that cannot be parsed is rejected.
   */
  private boolean isValidCMYKComponent(String str)
  {
    float number;
    try
    {
      number = Float.parseFloat(str);
    }
    catch (NumberFormatException e)
    {
      return false;
    }

    return (number < 0 || number > 1) ? false : true;
  }

  /**
   * Works like getCMYKColor with integer components, so "300" or "abc" in a field reverts to the
   * previous r, g or b.
   */
  private Color getRGBColor()
  {
    // get all components
    String sR = mSliderText1.getText();
    String sG = mSliderText2.getText();
    String sB = mSliderText3.getText();

    // check if components are correct, reset to old value if necessary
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

    return new Color(r, g, b);
  }



  /**
   * Only integers in 0..255 inclusive pass; "12.5" fails because parseInt rejects decimals.
   */
  private boolean isValidRGBComponent(String str)
  {
    int number;
    try
    {
      number = Integer.parseInt(str);
    }
    catch (NumberFormatException e)
    {
      return false;
    }

    return (number < 0 || number > 255) ? false : true;
  }
}
