package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Main page of the editor layout wizard, where the user picks a branding color and a white or
 * black foreground color.
 */
public class TonicEditorLayoutWizardPage extends SimpleNewFileWizardMainPage
{
  /** The default project subdirectory. */
  private static final String  CONTAINER_NAME = "//Configuration//ui";

  /** The default file name. */
  private static final String  FILE_NAME = "default.editor.layout.xml";

  /** The RGB value for the default branding color */
  private static final RGB  DEFAULT_BRANDING_COLOR = new RGB(17, 229, 44);

  /** The RGB value for the foreground color #000000 */
  private static final RGB  FOREGROUND_COLOR_BLACK = new RGB(0, 0, 0);

  /** The RGB value for the foreground color #FFFFFF */
  private static final RGB  FOREGROUND_COLOR_WHITE = new RGB(255, 255, 255);

  /** The selected branding color to be used. */
  private RGB mBrandingColor = DEFAULT_BRANDING_COLOR;

  /** Flag if we use white or black as foreground color. */
  private boolean mWhiteForegroundColor = true;

  /** Flag if we use force foreground color. */
  private boolean mForegroundColorEnabled = true;

  /** Flag if we use force set the branding color. */
  private boolean mBrandingColorEnabled = true;

  /**
   * Keyed by RGB value, so each color gets one image, which is disposed together with the page.
   */
  private Map<RGB, Image> mColorImageMap = new HashMap<RGB, Image>();

  /**
   * Creates a new instance.
   */
  public TonicEditorLayoutWizardPage()
  {
    // No workbench selection is passed.
    super(null);
    setTitle(Messages.getString("TonicEditorLayoutWizardPage.PageTitle"));
    setDescription(Messages.getString("TonicEditorLayoutWizardPage.PageDescription"));
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage#getDefaultFileName()
   */
  @Override
  protected String getDefaultFileName()
  {
    // The default name is the same fixed name that getFileName returns.
    return getFileName();
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage#getExtension()
   */
  @Override
  protected String getExtension()
  {
    return "xml";
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
   */
  @Override
  public void createControl(Composite parent)
  {
    Composite mainControl = createLayoutControl(parent);
    setControl(mainControl);
  }

  /**
   * Creates the layout control
   * 
   * @param parent
   * @return the layout control
   */
  private Composite createLayoutControl(Composite parent)
  {
    Composite comp = new Composite(parent, SWT.NONE);
    // Three columns per row: enable checkbox, label, color button.
    GridLayout layout = new GridLayout(3, false);
    comp.setLayout(layout);
    GridData data = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
    comp.setLayoutData(data);

    Label mainLabel = new Label(comp, SWT.NONE);
    GridData gd = new GridData();
    // The heading spans all three columns.
    gd.horizontalSpan = 3;
    mainLabel.setLayoutData(gd);
    mainLabel.setText(Messages.getString("TonicEditorLayoutWizardPage.SpecifyBrandingColorsLabel"));

    // ---------- Branding color -----------------------------------
    final Button enableBrandingColorButton = new Button(comp, SWT.CHECK);
    // Starts checked to match mBrandingColorEnabled being true.
    enableBrandingColorButton.setSelection(true);

    final Label label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("TonicEditorLayoutWizardPage.ChooseBrandingColor"));

    final Button colorButton = new Button(comp, SWT.PUSH);
    // Shows the default color at first; the dialog below only replaces it when the user confirms a
    // color.
    colorButton.setImage(getButtonImage(colorButton, DEFAULT_BRANDING_COLOR));
    colorButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(final SelectionEvent e)
      {
        ColorDialog colorDialog = new ColorDialog(getShell());
        RGB newColor = colorDialog.open();
        // null means the dialog was cancelled, so the current color is kept.
        if (newColor != null)
        {
          mBrandingColor = newColor;
          colorButton.setImage(getButtonImage(colorButton, mBrandingColor));
        }
      }
    });

    enableBrandingColorButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        mBrandingColorEnabled = enableBrandingColorButton.getSelection();
        label.setEnabled(mBrandingColorEnabled);
        // Unchecking only disables the controls; the chosen color is kept, while getBrandingColor
        // returns null.
        colorButton.setEnabled(mBrandingColorEnabled);
      }
    });
    // ------------ Branding foreground color ------------------------
    final Button enableForegroundColorButton = new Button(comp, SWT.CHECK);
    enableForegroundColorButton.setSelection(true);

    final Label fgLabel = new Label(comp, SWT.NONE);
    fgLabel.setText(Messages.getString("TonicEditorLayoutWizardPage.ChooseBrandingForegroundColor"));

    final Button fgColorButton = new Button(comp, SWT.PUSH);
    fgColorButton.setImage(getButtonImage(fgColorButton, FOREGROUND_COLOR_WHITE));
    // Resets the flag to match the white image just set on the button.
    mWhiteForegroundColor = true;
    fgColorButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(final SelectionEvent e)
      {
          // Shows the opposite of the current color, then flips the flag, so image and flag stay
          // in step.
          fgColorButton.setImage(getButtonImage(fgColorButton, mWhiteForegroundColor ? FOREGROUND_COLOR_BLACK : FOREGROUND_COLOR_WHITE));
          mWhiteForegroundColor = !mWhiteForegroundColor;
      }
    });

    enableForegroundColorButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        mForegroundColorEnabled = enableForegroundColorButton.getSelection();
        fgLabel.setEnabled(mForegroundColorEnabled);
        // As with the branding color, unchecking makes getBrandingForegroundColor return null.
        fgColorButton.setEnabled(mForegroundColorEnabled);
      }
    });

    return comp;
  }

  /**
   * Returns an image for the color button.
   * 
   * @param control
   *          the button instance
   * @param color
   *          the color to be used
   * @return the image for the color button
   */
  private Image getButtonImage(Control control, RGB color)
  {
    // A cached image is returned for a color seen before; otherwise one is created and kept until
    // dispose.
    final Image img = mColorImageMap.get(color);
    if (img == null)
    {
      final ImageData imgData = createColorImageData(control, color);
      final Image newImg = new Image(control.getDisplay(), imgData);
      mColorImageMap.put(color, newImg);
      return newImg;
    }
    return img;
  }

  /**
   * Creates image data for a color.
   * 
   * @param w
   *          the control for which the image is to be created
   * @param color
   *          the color
   * @return image data for a color.
   */
  private ImageData createColorImageData(Control w, RGB color)
  {
    // Create permanent image data
    final int size = 20;
    // The image is 21 x 21: a transparent row and column at index 0, then a 20 x 20 square.
    final int indent = 1;
    final int width = indent + size;
    final int height = indent + size;
    final int xoffset = indent;
    final int yoffset = indent;

    RGB black = new RGB(0, 0, 0);
    final PaletteData dataPalette = new PaletteData(new RGB[]
    { black, black, color });
    // A depth of 4 bits is enough for the three palette entries.
    final ImageData data = new ImageData(width, height, 4, dataPalette);
    // Palette entry 0 is transparent; every pixel left at 0, here the top row and left column,
    // shows no color.
    data.transparentPixel = 0;
    final int end = size - 1;
    for (int y = 0; y < size; y++)
    {
      for (int x = 0; x < size; x++)
      {
        // The outermost ring of the square uses entry 1 (black); the 18 x 18 inside uses entry 2,
        // the chosen color.
        if (x == 0 || y == 0 || x == end || y == end)
          data.setPixel(x + xoffset, y + yoffset, 1);
        else
          data.setPixel(x + xoffset, y + yoffset, 2);
      }
    }

    return data;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage#getContainerName()
   */
  @Override
  public String getContainerName()
  {
    // Fixed container; this page does not return the user's input here.
    return CONTAINER_NAME;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage#getFileName()
   */
  @Override
  public String getFileName()
  {
    return FILE_NAME;
  }

  /**
   * Returns the branding color that has been selected by the user.
   * If the user hasn't selected any color then the value will be null.
   * 
   * @return the branding color or null if the user hasn't selected any.
   */
  public String getBrandingColor()
  {
    // Emits a CSS-style value, e.g. RGB(17, 229, 44) becomes "rgb(17,229,44)".
    if (mBrandingColorEnabled)
      return "rgb(" + mBrandingColor.red + "," + mBrandingColor.green + "," + mBrandingColor.blue + ")";
    return null;
  }

  /**
   * Returns the foreground color that has been selected by the user.
   * If the user hasn't selected any color then the value will be null.
   * 
   * @return the branding foreground color or null if the user hasn't selected any.
   */
  public String getBrandingForegroundColor()
  {
    // The foreground is always one of the two keywords "white" or "black".
    if (mForegroundColorEnabled)
      return mWhiteForegroundColor ? "white" : "black";
    return null;
  }

  @Override
  public void dispose()
  {
    // Dispose all color images that we created for the buttons
    for (final Image img: mColorImageMap.values())
    {
      // Images that are already disposed are skipped, so disposing the page twice does not dispose
      // them again.
      if (img != null && !img.isDisposed())
        img.dispose();
    }
    super.dispose();
  }
}
