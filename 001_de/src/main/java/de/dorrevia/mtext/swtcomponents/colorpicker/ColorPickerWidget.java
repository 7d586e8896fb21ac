package de.dorrevia.mtext.swtcomponents.colorpicker;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Color picker widget to select a color. The color picker provides:
 * <ul>
 * <li>A mLightnessBar to adjust the brightness and saturation.</li>
 * <li>A custom-drawn color bar to adjust the hue.</li>
 * <li>A set of spinner to enter the color directly if the RGB or CMYK values are known.</li>
 * <li>An optionally opacity fader, if the caller wants to use transparent values.</li>
 * <li>Optional "Default" and "None" property buttons for use cases that need them.</li>
 * </ul>
 */
public class ColorPickerWidget extends Composite {
  
  /** the currently picked color */
  private ColorPickerColor mPickedColor;
  /** the light painter for getting the brightness and saturation of the selected color into focus */
  private final LightnessBar mLightnessBar;
  /** mHueBar to display the spectrum of hues and determine the hue */
  private final HueBar mHueBar;
  /** displays color representation or property option and the opacity bar */
  private final Options mOptions;
  /** the palette for recently selected colors and predefined colors */
  private final Palette mPalette;
  
  private ResourceManager mResourceManager;
  
  /**
   * Instantiates a new color picker widget.
   *
   * @param parent the parent
   * @param style the style to be applied to the main composite
   * @param defaultColor the default color
   * @param paletteColors the colors to show on the palette
   * @param showDefaultColorOption Show the "default" radio button?
   * @param showNoColorOption Show the "no color" radio button?
   * @param allowTransparency Allow the usage of transparent colors (RGBA)?
   */
  public ColorPickerWidget(Composite parent, int style, ColorPickerColor defaultColor, ColorPickerColor[] paletteColors
      , final boolean showDefaultColorOption, final boolean showNoColorOption, final boolean allowTransparency) {
    super(parent, style);
    
    if (defaultColor == null) {
      // With no default given, opaque black is used. It is marked DEFAULT only if the "Default"
      // option is shown, so the option starts selected.
      defaultColor = new ColorPickerColor(0, 0, 0, 255);
      if (showDefaultColorOption)
        defaultColor.setReturnType(ColorPickerColor.ReturnType.DEFAULT);
    }

    if (paletteColors == null) {
      /**
       * The colors to show on the palette as hex RGB values, each fully opaque (0xff).
       * They are placed on the palette in reverse order.
       */
      String[] colors = { "E9967A", "B22222",
          "FFB6C1", "DB7093", "FF6347", "FFD700", "FFFACD", "FFDAB9",
          "BDB76B",
          "EE82EE", "FF00FF", "9400D3",
          "800080", "7B68EE",
          "7CFC00", "90EE90", "3CB371", "006400",
          "808000", "20B2AA", "00FFFF",
          "7FFFD4", "5F9EA0", "B0E0E6", "00BFFF",
          "4169E1", "000080",
          "FFEBCD", "DEB887", "F4A460", "D2691E", "A52A2A",
          "F0FFF0", "F0F8FF", "F5F5DC", "FFFFF0",
          "FFE4E1", "C0C0C0", "778899",
          "000000"
      };
      String[] labels = { "Dark Salmon", "Fire Brick",
          "Light Pink", "Pale Violet Red", "Tomato", "Gold", "Lemon Chiffon", "Peach Puff",
          "Dark Khaki",
          "Violet", "Magenta", "Dark Violet",
          "Purple", "Medium Slate Blue",
          "Lawn Green", "Light Green", "Medium Sea Green", "Dark Green",
          "Olive", "Light Sea Green", "Cyan",
          "Aquamarine", "Cadet Blue", "Powder Blue", "Deep Sky Blue",
          "Royal Blue", "Navy",
          "Blanched Almond", "Burly Wood", "Sandy Brown", "Chocolate", "Brown",
          "Honeydew", "Alice Blue", "Beige", "Ivory",
          "Misty Rose", "Silver", "Light Slate Gray",
          "Black"
      };

      paletteColors = new ColorPickerColor[colors.length];
      for (int i = 0; i < paletteColors.length; i++) {
        // The palette is filled back to front, so the first hex entry ends up in the last slot.
        // labels must have the same length and order as colors. Each entry is split into hex
        // pairs; for example, "E9967A" gives 233, 150, 122 with alpha 255.
        paletteColors[paletteColors.length-1-i] = new ColorPickerColor(Integer.valueOf(colors[i].substring(0, 2), 16),
            Integer.valueOf(colors[i].substring(2, 4), 16), Integer.valueOf(colors[i].substring(4, 6), 16), 255);
        paletteColors[paletteColors.length-1-i].setName(labels[i]);
      }
    }
    
    // alignment of the whole dialog
    GridLayoutFactory.swtDefaults().numColumns(1).applyTo(this);
    
    // the group which consists of mLightnessBar, mHueBar and the option fields
    Composite componentGroup = new Composite(this, SWT.NONE);
    // Three columns: lightness bar, hue bar and options.
    GridLayoutFactory.fillDefaults()
    .numColumns(3).spacing(3, 5) // scale, hue bar and option grid
    .applyTo(componentGroup);

    // initialize with default color
    mPickedColor = defaultColor;
    
    // The resource manager is bound to this widget, so colors and images created through it are
    // released when this widget is disposed. All sub-components share it.
    mResourceManager = new LocalResourceManager(JFaceResources.getResources(), this);
    
    // the main mLightnessBar to pick brightness and saturation
    mLightnessBar = new LightnessBar(componentGroup, SWT.BORDER | SWT.NO_BACKGROUND, mResourceManager);
    
    // initialize the mHueBar
    mHueBar = new HueBar(componentGroup, SWT.BORDER);
    
    // initialize the option fields to provide transparency and color representation options
    mOptions = new Options(componentGroup, SWT.NONE, showDefaultColorOption, showNoColorOption, allowTransparency, mResourceManager);
    
    // initialize the palette
    mPalette = new Palette(this, SWT.NONE, defaultColor, paletteColors, mResourceManager);
    
    // add all mouse and mini-control listeners
    registerListeners();
    
    // configure layout of the whole dialog
    GridDataFactory.fillDefaults().grab(true, true).applyTo(componentGroup);
    
    // configure the mainScale
    GridDataFactory.fillDefaults().hint(345, 345)
    .applyTo(mLightnessBar);
    
    // initialize the scaleHue
    GridDataFactory.fillDefaults().hint(25, SWT.DEFAULT)
    .applyTo(mHueBar);


    GridDataFactory.fillDefaults()
    .grab(true, false)
    .applyTo(mOptions);

    GridDataFactory.fillDefaults()
    .grab(true, false)
    .applyTo(mPalette);
    
    // notify all components about the initial color
    notifyAboutColorChange();

    // Paint listener:
    // Sets properties of the main scale and the slider on the right side of it
    final ColorPickerColor firstPaint = defaultColor;
    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        // sets the focus to the selected radio button
        if (showNoColorOption && ColorPickerColor.ReturnType.NONE.equals(mPickedColor.getReturnType())) 
          mOptions.mNoColorRadio.setFocus();
        else if (showDefaultColorOption && ColorPickerColor.ReturnType.DEFAULT.equals(mPickedColor.getReturnType())) 
          mOptions.mDefaultRadio.setFocus();
        else { 
          // The bars are synchronised with the picked color only when it is a real color; with
          // "None" or "Default" the bars are left as they are.
          mHueBar.setHue(mPickedColor);
          mLightnessBar.setCurrentColor(mPickedColor);

          // if CMYK, set focus to mCmykRadio, otherwise set focus to mRgbRadio
          if (firstPaint.getReturnType() == ColorPickerColor.ReturnType.CMYK) 
            mOptions.mCmykRadio.setFocus();
          else
            mOptions.mRgbRadio.setFocus();
        }

        // Runs only once. The first paint removes this listener, so the focus and initial bar
        // positions are set a single time, once the widget is on screen.
        ColorPickerWidget.this.removePaintListener(this);
      }
    });
  }
  
  
  /**
   * Gets the options.
   * 
   * @return The options that are displayed.
   */
  public Options getOptions() {
    return mOptions;
  }
  
  /**
   * Sends a notify message all listeners about a color change.
   */
  public void notifyAboutColorChange() {
    // notify each component so that the GUI is up to date
    Event colorChanged = new Event();
    // The lightness bar must be told first: the hue bar's handler copies its hue from
    // mLightnessBar.getHue(), so notifying the hue bar earlier would show the previous hue.
    // SWT.Activate is used only as a "color changed" signal; the event carries no data and every
    // handler reads mPickedColor.
    mLightnessBar.notifyListeners(SWT.Activate, colorChanged);
    mPalette.notifyListeners(SWT.Activate, colorChanged);
    mHueBar.notifyListeners(SWT.Activate, colorChanged);
    mOptions.notifyListeners(SWT.Activate, colorChanged);
  }
  
  /**
   * Registers listeners with this color selector that will provide its behavior.
   */
  private void registerListeners() {

    // listener for the main mLightnessBar
    mLightnessBar.addListener(SWT.MouseMove, new Listener() {
      @Override
      public void handleEvent(Event e) {
        if (mLightnessBar.isDragged()) {
          mLightnessBar.setFocus();

          int xPosition = e.x;
          int yPosition = e.y;

          // x maps to saturation and y to brightness, both as fractions of the client area. For
          // example, on a 345-pixel-wide area, x = 69 gives saturation 0.2.
          float xPercentage = (float)xPosition / mLightnessBar.getClientArea().width;
          float yPercentage = (float)yPosition / mLightnessBar.getClientArea().height;

          // Outside the control a drag keeps going, so positions beyond an edge are clamped to 0
          // or 1. Only the percentages are clamped; the raw positions still go to
          // setPointerPosition.
          if (yPosition < 0) //drag over the upper edge mLightnessBar
            yPercentage = 0;
          else if (yPosition > mLightnessBar.getClientArea().height) //drag over the lower edge of the main mLightnessBar
            yPercentage = 1;

          if (xPosition < 0) //drag over the left edge of the main mLightnessBar
            xPercentage = 0;
          else if (xPosition > mLightnessBar.getClientArea().width) //drag over the right edge of the main mLightnessBar
            xPercentage = 1;

          // update picked color
          mPickedColor = new ColorPickerColor(mHueBar.getHue(), xPercentage, 1-yPercentage, mOptions.getTransparency());
          
          // update the color of the mLightnessBar
          if (mLightnessBar.getHue() != mHueBar.getHue()) {
            mLightnessBar.setHue(mHueBar.getHue());
            mLightnessBar.redraw();
          }
          
          // set the draw positions of the mLightnessBar
          mLightnessBar.setPointerPosition(xPosition, yPosition);
          
          // Notify needs to be done after updating the picked color
          notifyAboutColorChange();
        }
      }
    });
    
    // evaluation of manual ColorPickerColor type changes in the text fields
    registerRGBSpinnerListeners();
    registerCMYKSpinnerListeners();
    registerRadioButtonListeners();
    
    mHueBar.addListener(SWT.MouseMove, new Listener() {
      @Override
      public void handleEvent(Event e) {
        if (mHueBar.isDragged()) {
          mHueBar.setFocus();

          // set the draw positions of the mHueBar
          mHueBar.setPointerPosition(e.y);

          float[] hsb = mPickedColor.getHsb();
          // A hue drag keeps the saturation and brightness of the current color and only swaps the
          // hue.
          mPickedColor = new ColorPickerColor(mHueBar.getHue(), hsb[1], hsb[2], mOptions.getTransparency());
          mLightnessBar.setHue(mHueBar.getHue());
          notifyAboutColorChange();
        }
      }
    });

    // The transparency spinner may be absent, and then alpha changes have no listener here.
    if (mOptions.mTransparencySpinner != null) {
      mOptions.mTransparencySpinner.addModifyListener(new ModifyListener() {
        @Override
        public void modifyText(ModifyEvent e) {
          // Rebuilds and notifies only on a real change, keeping the alpha already shown from
          // triggering a second notification.
          if (mPickedColor.getAlpha() != mOptions.getTransparency()) {
            mPickedColor = new ColorPickerColor(mPickedColor, mOptions.getTransparency());
            notifyAboutColorChange();
          }
        }
      });
    }
    
    // listeners reacting to a color change
    registerOnColorChangeListeners();
    
    // mouse click on palette updates the current color
    registerPaletteListeners();

    // mouse down listeners
    registerMouseDownListeners();
  }

    /**
     * Registers all mouse down listeners.
     */
  private void registerMouseDownListeners() {
      mLightnessBar.addListener(SWT.MouseDown, new Listener() {
        @Override
        public void handleEvent(Event e) {
          mLightnessBar.setFocus();
          mLightnessBar.setDragged(true);
          // A click without dragging should also pick a color, so the press is replayed as a move
          // while the dragged flag is set.
          mLightnessBar.notifyListeners(SWT.MouseMove, e);
          
          // Paints the bar at once through its paint listeners with a temporary GC. The GC holds a
          // native handle and is disposed in finally even if painting throws.
          GC gc = new GC(mLightnessBar);
          try {
            Event paintEvent = new Event();
            paintEvent.gc = gc;
            paintEvent.x = -1;
            paintEvent.y = -1;
        
            mLightnessBar.notifyListeners(SWT.Paint, paintEvent);
          }
          finally {
            gc.dispose();
          }
        }
      });

      mLightnessBar.addListener(SWT.MouseUp, new Listener() {
        @Override
        public void handleEvent(Event e) {
          // Clearing the flag first makes the move handler ignore later mouse moves until the next
          // press.
          mLightnessBar.setDragged(false);
          mLightnessBar.notifyListeners(SWT.MouseMove, e);
        }
      });

      mHueBar.addListener(SWT.MouseDown, new Listener() {
        @Override
        public void handleEvent(Event e) {
          mHueBar.setFocus();
          mHueBar.setDragged(true);
          mHueBar.notifyListeners(SWT.MouseMove, e);
        }
      });

      mHueBar.addListener(SWT.MouseUp, new Listener() {
        @Override
        public void handleEvent(Event e) {
          mHueBar.setDragged(false);
          mHueBar.notifyListeners(SWT.MouseMove, e);
          
          // After a hue drag ends, the lightness bar is repainted at once so it shows the new hue.
          GC gc = new GC(mLightnessBar);
          try {
            Event paintEvent = new Event();
            paintEvent.gc = gc;
            paintEvent.x = -1;
            paintEvent.y = -1;
        
            mLightnessBar.notifyListeners(SWT.Paint, paintEvent);
          }
          finally {
            gc.dispose();
          }
        }
      });
    }

  /**
   * Registers all palette listeners.
   */
  private void registerPaletteListeners() {
    mPalette.getLastColorField()
    .addListener(SWT.MouseDown, new Listener() {
      @Override
      public void handleEvent(Event event) {
        mPalette.getLastColorField().setFocus();
        // retrieve color from background of canvas
        mPickedColor =  new ColorPickerColor(mPalette.getLastColorField().getBackground().getRed(),
            mPalette.getLastColorField().getBackground().getGreen(), mPalette.getLastColorField().getBackground().getBlue()
            , mOptions.getTransparency());
        notifyAboutColorChange();
      }
    });

    // mouse on a color in the palette updates the current color
    for (final Map.Entry<Canvas, ColorPickerColor> entry : mPalette.getColorFields().entrySet()) {
      entry.getKey()
      .addListener(SWT.MouseDown, new Listener() {
        @Override
        public void handleEvent(Event event) {
          entry.getKey().setFocus();
          mPickedColor = new ColorPickerColor(entry.getValue());
          notifyAboutColorChange();
        }
      });
    }
  }

  /**
   * Registers all listeners that update the components when the picked color changes.
   */
  private void registerOnColorChangeListeners() {
    mLightnessBar.addListener(SWT.Activate, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // While the lightness bar has focus it is the source of the change. The drag handler has
        // already placed its pointer, so it is not recomputed from the color.
        if (!mLightnessBar.isFocusControl()) {
          if (mOptions.isRGBSpinnerFocused() || mOptions.isCMYKSpinnerFocused()) {
            // the color was entered in a spinner, so the mLightnessBar is updated completely
            mLightnessBar.setCurrentColor(mPickedColor);
          }
          else {
            // in all other cases:
            if (mLightnessBar.getSaturation() == 0 || mLightnessBar.getBrightness() == 0) { 
              // "gray" calculation
              if (mHueBar.isFocusControl()) {
                // if the user modifies the mHueBar, just the current hue needs to be adjusted
                mLightnessBar.setHue(mHueBar.getHue());
                mLightnessBar.redraw();
              }
              else // the mPickedColor has been changed directly (spinner or cell), the current color has to be updated
                mLightnessBar.setCurrentColor(mPickedColor);
            }
            else // other calculations
              mLightnessBar.setCurrentColor(mPickedColor);
          }
        }
      }
    });

    // the picked color is propagated to the spinners and radio buttons
    mOptions.addListener(SWT.Activate, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // A spinner the user is typing in is not overwritten. Setting a selection here fires the
        // spinners' modify listeners, which act only while a spinner of their group is focused.
        if (!mOptions.isRGBSpinnerFocused()) {
          mOptions.mRedSpinner.setSelection(mPickedColor.getRgb()[0]);
          mOptions.mGreenSpinner.setSelection(mPickedColor.getRgb()[1]);
          mOptions.mBlueSpinner.setSelection(mPickedColor.getRgb()[2]);
        }
        
        if (!mOptions.isCMYKSpinnerFocused()) {
          float[] cmyk = mPickedColor.getCmyk();
          
          // CMYK fractions in 0..1 are shown as whole percentages, truncated. For example, 0.499
          // shows as 49.
          mOptions.mCyanSpinner.setSelection((int)(cmyk[0] * 100F));
          mOptions.mMagentaSpinner.setSelection((int)(cmyk[1] * 100F));
          mOptions.mYellowSpinner.setSelection((int)(cmyk[2] * 100F));
          mOptions.mBlackSpinner.setSelection((int)(cmyk[3] * 100F));
        }
        
        if (mPickedColor.getReturnType() == ColorPickerColor.ReturnType.RGB)
          mOptions.setRgbFocus();
        
        else if (mPickedColor.getReturnType() == ColorPickerColor.ReturnType.HSB && !mOptions.mCmykRadio.getSelection() && !mOptions.mCmykRadio.getSelection())
          mOptions.setRgbFocus();
        
        else if (mPickedColor.getReturnType() == ColorPickerColor.ReturnType.CMYK)
          mOptions.setCmykFocus();
        
        else if (mPickedColor.getReturnType() == ColorPickerColor.ReturnType.DEFAULT)
          mOptions.setDefaultFocus();
        
        else if (mPickedColor.getReturnType() == ColorPickerColor.ReturnType.NONE)
          mOptions.setNoColorFocus();

        // Writes the alpha back into the options. The transparency listener compares before
        // notifying, so this does not start another round.
        mOptions.setTransparency(mPickedColor.getAlpha());
        mOptions.update();
      }
    });

    mPalette.addListener(SWT.Activate, new Listener() {
      @Override
      public void handleEvent(Event event) {
        mPalette.setColor(mPickedColor);
        mPalette.update();
      }
    });
    
    mHueBar.addListener(SWT.Activate, new Listener() {
      @Override
      public void handleEvent(Event event) {
        mHueBar.setHue(mLightnessBar.getHue());
      }
    });
  }
  
  /**
   * Registers RGB spinner listeners to provide color changes via the RGB fields.
   */
  public void registerRGBSpinnerListeners() {
    mOptions.mRedSpinner.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        // Reacts only to user input in a focused RGB spinner; values pushed in by the options
        // handler pass through here unfocused and are ignored. The comparison below also skips
        // notifying when the spinner already matches the color.
        if (mOptions.isRGBSpinnerFocused()) {
          mOptions.setRgbFocus();
          // Only the edited channel is taken from the spinner; the other two keep their values
          // from the current color.
          if (mPickedColor.getRgb()[0] != mOptions.mRedSpinner.getSelection()) {
            mPickedColor = new ColorPickerColor(mOptions.mRedSpinner.getSelection(), mPickedColor.getRgb()[1]
                , mPickedColor.getRgb()[2], mOptions.getTransparency());
            mPickedColor.setReturnType(ColorPickerColor.ReturnType.RGB);
            notifyAboutColorChange();
          }
        }
      }
    });
    mOptions.mGreenSpinner.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        if (mOptions.isRGBSpinnerFocused()) {
          mOptions.setRgbFocus();
          if (mPickedColor.getRgb()[1] != mOptions.mGreenSpinner.getSelection()) {
            mPickedColor = new ColorPickerColor(mPickedColor.getRgb()[0], mOptions.mGreenSpinner.getSelection()
                , mPickedColor.getRgb()[2], mOptions.getTransparency());
            mPickedColor.setReturnType(ColorPickerColor.ReturnType.RGB);
            notifyAboutColorChange();
          }
        }
      }
    });
    mOptions.mBlueSpinner.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        if (mOptions.isRGBSpinnerFocused()) {
          mOptions.setRgbFocus();
          if (mPickedColor.getRgb()[2] != mOptions.mBlueSpinner.getSelection()) {
            mPickedColor = new ColorPickerColor(mPickedColor.getRgb()[0], mPickedColor.getRgb()[1]
                , mOptions.mBlueSpinner.getSelection(), mOptions.getTransparency());
            mPickedColor.setReturnType(ColorPickerColor.ReturnType.RGB);
            notifyAboutColorChange();
          }
        }
      }
    });
  }
  
  /**
   * Registers CMYK spinner listeners.
   */
  public void registerCMYKSpinnerListeners() {
    mOptions.mCyanSpinner.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        if (mOptions.isCMYKSpinnerFocused()) {
          mOptions.setCmykFocus();
          float[] cmyk = mPickedColor.getCmyk();
          // Only this channel is compared to detect the edit, but all four spinners are read back.
          // The others may differ from getCmyk() of the current color by the percent truncation.
          if (cmyk[0] != (float)mOptions.mCyanSpinner.getSelection() / 100F) {
            cmyk[0] = (float)mOptions.mCyanSpinner.getSelection() / 100F;
            cmyk[1] = (float)mOptions.mMagentaSpinner.getSelection() / 100F;
            cmyk[2] = (float)mOptions.mYellowSpinner.getSelection() / 100F;
            cmyk[3] = (float)mOptions.mBlackSpinner.getSelection() / 100F;
            // The return type is set after construction, so the choice of CMYK survives until the
            // user picks another representation.
            mPickedColor = new ColorPickerColor(cmyk[0], cmyk[1], cmyk[2], cmyk[3], mOptions.getTransparency());
            mPickedColor.setReturnType(ColorPickerColor.ReturnType.CMYK);
            notifyAboutColorChange();
          }
        }
      }
    });
    mOptions.mMagentaSpinner.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        if (mOptions.isCMYKSpinnerFocused()) {
          mOptions.setCmykFocus();
          float[] cmyk = mPickedColor.getCmyk();
          if (cmyk[1] != (float)mOptions.mMagentaSpinner.getSelection() / 100F) {
            cmyk[0] = (float)mOptions.mCyanSpinner.getSelection() / 100F; // update each value, in case of partial updates
            cmyk[1] = (float)mOptions.mMagentaSpinner.getSelection() / 100F;
            cmyk[2] = (float)mOptions.mYellowSpinner.getSelection() / 100F;
            cmyk[3] = (float)mOptions.mBlackSpinner.getSelection() / 100F;
            mPickedColor = new ColorPickerColor(cmyk[0], cmyk[1], cmyk[2], cmyk[3], mOptions.getTransparency());
            mPickedColor.setReturnType(ColorPickerColor.ReturnType.CMYK);
            notifyAboutColorChange();
          }
        }
      }
    });
    mOptions.mYellowSpinner.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        if (mOptions.isCMYKSpinnerFocused()) {
          mOptions.setCmykFocus();
          float[] cmyk = mPickedColor.getCmyk();
          if (cmyk[2] != (float)mOptions.mYellowSpinner.getSelection() / 100F) {
            cmyk[0] = (float)mOptions.mCyanSpinner.getSelection() / 100F;
            cmyk[1] = (float)mOptions.mMagentaSpinner.getSelection() / 100F;
            cmyk[2] = (float)mOptions.mYellowSpinner.getSelection() / 100F;
            cmyk[3] = (float)mOptions.mBlackSpinner.getSelection() / 100F;
            mPickedColor = new ColorPickerColor(cmyk[0], cmyk[1], cmyk[2], cmyk[3], mOptions.getTransparency());
            mPickedColor.setReturnType(ColorPickerColor.ReturnType.CMYK);
            notifyAboutColorChange();
          }
        }
      }
    });
    mOptions.mBlackSpinner.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        if (mOptions.isCMYKSpinnerFocused()) {
          mOptions.setCmykFocus();
          float[] cmyk = mPickedColor.getCmyk();
          if (cmyk[3] != (float)mOptions.mBlackSpinner.getSelection() / 100F) {
            cmyk[0] = (float)mOptions.mCyanSpinner.getSelection() / 100F;
            cmyk[1] = (float)mOptions.mMagentaSpinner.getSelection() / 100F;
            cmyk[2] = (float)mOptions.mYellowSpinner.getSelection() / 100F;
            cmyk[3] = (float)mOptions.mBlackSpinner.getSelection() / 100F;
            mPickedColor = new ColorPickerColor(cmyk[0], cmyk[1], cmyk[2], cmyk[3], mOptions.getTransparency());
            mPickedColor.setReturnType(ColorPickerColor.ReturnType.CMYK);
            notifyAboutColorChange();
          }
        }
      }
    });
  }

  /**
   * Register radio button listeners to save color return types (RGB, CMYK, Default, None).
   */
  public void registerRadioButtonListeners() {
    // The "Default" and "None" radios may be absent; a listener is added only to those present.
    if (mOptions.mDefaultRadio != null) {
      mOptions.mDefaultRadio.addListener(SWT.Selection, new Listener() {
        @Override
        public void handleEvent(Event event) {
          mOptions.setDefaultFocus();
          // "Default" and "None" carry no color of their own. An opaque white placeholder is
          // stored, and only the return type tells them apart. Both pointers are reset to the
          // origin.
          mPickedColor = new ColorPickerColor(255, 255, 255, 255);
          mPickedColor.setReturnType(ColorPickerColor.ReturnType.DEFAULT);
          mLightnessBar.setPointerPosition(0, 0);
          mHueBar.setPointerPosition(0);
          notifyAboutColorChange();
        }
      });
    }
    if (mOptions.mNoColorRadio != null) {
      mOptions.mNoColorRadio.addListener(SWT.Selection, new Listener() {
        @Override
        public void handleEvent(Event event) {
          mOptions.setNoColorFocus();
          // Same placeholder as for "Default"; only the return type differs.
          mPickedColor = new ColorPickerColor(255, 255, 255, 255);
          mPickedColor.setReturnType(ColorPickerColor.ReturnType.NONE);
          mLightnessBar.setPointerPosition(0, 0);
          mHueBar.setPointerPosition(0);
          notifyAboutColorChange();
        }
      });
    }
    mOptions.mRgbRadio.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        mOptions.setRgbFocus();
        // Changes only the return type of the current color in place. No notification is sent
        // because the color values are unchanged.
        mPickedColor.setReturnType(ColorPickerColor.ReturnType.RGB);
      }
    });
    mOptions.mCmykRadio.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        mOptions.setCmykFocus();
        mPickedColor.setReturnType(ColorPickerColor.ReturnType.CMYK);
      }
    });
  }
}
