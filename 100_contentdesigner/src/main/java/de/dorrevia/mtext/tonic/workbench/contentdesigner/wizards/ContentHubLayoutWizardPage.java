/*
 * Wizard page with a fixed target folder and file name that offers two optional branding settings.
 * The first is a branding color picked through a ColorDialog. The second is a foreground color
 * that toggles between white and black on each click. Each setting has a checkbox, and while a
 * checkbox is cleared its getter returns null, which the wizard treats as "leave the attribute
 * alone". Color swatches for the buttons are generated on demand, cached per RGB and disposed
 * together with the page.
 */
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

public class ContentHubLayoutWizardPage
  extends SimpleNewFileWizardMainPage
{
  private static final String CONTAINER_NAME = "//Configuration//ui";
  private static final String FILE_NAME = "default.contenthub.layout.xml";
  /**
   * Initial branding color, shown on the swatch before the user picks anything.
   */
  private static final RGB DEFAULT_BRANDING_COLOR = new RGB(17, 229, 44);
  private static final RGB FOREGROUND_COLOR_BLACK = new RGB(0, 0, 0);
  private static final RGB FOREGROUND_COLOR_WHITE = new RGB(255, 255, 255);
  private RGB mBrandingColor = DEFAULT_BRANDING_COLOR;
  /**
   * True while the foreground is white. Each click on the foreground button flips it.
   */
  private boolean mWhiteForegroundColor = true;
  /**
   * Both enable flags start true to match the checkboxes, which are created selected.
   */
  private boolean mForegroundColorEnabled = true;
  private boolean mBrandingColorEnabled = true;
  /**
   * Swatch cache keyed by RGB, which compares by its components, so picking the same color again
   * reuses the image. Every entry is disposed in dispose.
   */
  private Map<RGB, Image> mColorImageMap = new HashMap<>();
  
  public ContentHubLayoutWizardPage()
  {
    super(null);
    setTitle(Messages.getString("ContentHubLayoutWizardPage.PageTitle"));
    setDescription(Messages.getString("ContentHubLayoutWizardPage.PageDescription"));
  }
  
  /**
   * The default file name is the page's fixed file name.
   */
  protected String getDefaultFileName()
  {
    return getFileName();
  }
  
  protected String getExtension()
  {
    return "xml";
  }
  
  public void createControl(Composite parent)
  {
    Composite mainControl = createLayoutControl(parent);
    setControl(mainControl);
  }
  
  private Composite createLayoutControl(Composite parent)
  {
    Composite comp = new Composite(parent, SWT.NONE);
    // Three columns per row: checkbox, label and swatch button. The heading label spans all three.
    GridLayout layout = new GridLayout(3, false);
    comp.setLayout(layout);
    
    GridData data = new GridData(GridData.FILL_BOTH);
    comp.setLayoutData(data);
    
    Label mainLabel = new Label(comp, SWT.NONE);
    GridData gd = new GridData();
    gd.horizontalSpan = 3;
    mainLabel.setLayoutData(gd);
    mainLabel.setText(Messages.getString("ContentHubLayoutWizardPage.SpecifyBrandingColorsLabel"));
    final Button enableBrandingColorButton = new Button(comp, SWT.CHECK);
    enableBrandingColorButton.setSelection(true);
    final Label label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("ContentHubLayoutWizardPage.ChooseBrandingColor"));
    final Button colorButton = new Button(comp, SWT.PUSH);

    // The initial swatch shows DEFAULT_BRANDING_COLOR, which matches the initial value of
    // mBrandingColor.
    colorButton.setImage(getButtonImage(colorButton, DEFAULT_BRANDING_COLOR));
    colorButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        ColorDialog colorDialog = new ColorDialog(ContentHubLayoutWizardPage.this.getShell());
        RGB selectedColor = colorDialog.open();
        // the dialog returns null when it is cancelled
        if (selectedColor != null)
        {
          ContentHubLayoutWizardPage.this.mBrandingColor = selectedColor;
          colorButton.setImage(ContentHubLayoutWizardPage.this.getButtonImage(colorButton, ContentHubLayoutWizardPage.this.mBrandingColor));
        }
      }
    });
    // Clearing the checkbox greys out the label and button and makes getBrandingColor return null.
    // The chosen color itself is kept.
    enableBrandingColorButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        ContentHubLayoutWizardPage.this.mBrandingColorEnabled = enableBrandingColorButton.getSelection();
        label.setEnabled(ContentHubLayoutWizardPage.this.mBrandingColorEnabled);
        colorButton.setEnabled(ContentHubLayoutWizardPage.this.mBrandingColorEnabled);
      }
    });
    final Button enableForegroundColorButton = new Button(comp, SWT.CHECK);
    enableForegroundColorButton.setSelection(true);
    final Label fgLabel = new Label(comp, SWT.NONE);
    fgLabel.setText(Messages.getString("ContentHubLayoutWizardPage.ChooseBrandingForegroundColor"));
    final Button fgColorButton = new Button(comp, SWT.PUSH);

    fgColorButton.setImage(getButtonImage(fgColorButton, FOREGROUND_COLOR_WHITE));
    // Reset so the flag matches the white swatch just set.
    this.mWhiteForegroundColor = true;
    fgColorButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // The image switches to the opposite color before the flag flips. For example, while the
        // foreground is white, a click shows black and sets the flag to false.
        fgColorButton.setImage(ContentHubLayoutWizardPage.this.getButtonImage(fgColorButton, ContentHubLayoutWizardPage.this.mWhiteForegroundColor ? ContentHubLayoutWizardPage.FOREGROUND_COLOR_BLACK : ContentHubLayoutWizardPage.FOREGROUND_COLOR_WHITE));
        
        ContentHubLayoutWizardPage.this.mWhiteForegroundColor = (!ContentHubLayoutWizardPage.this.mWhiteForegroundColor);
      }
    });
    enableForegroundColorButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // Clearing this checkbox makes getBrandingForegroundColor return null.
        ContentHubLayoutWizardPage.this.mForegroundColorEnabled = enableForegroundColorButton.getSelection();
        fgLabel.setEnabled(ContentHubLayoutWizardPage.this.mForegroundColorEnabled);
        fgColorButton.setEnabled(ContentHubLayoutWizardPage.this.mForegroundColorEnabled);
      }
    });
    return comp;
  }
  
  /**
   * Returns the cached swatch for the color, or builds and caches one on a miss.
   */
  private Image getButtonImage(Control control, RGB color)
  {
    Image img = (Image)this.mColorImageMap.get(color);
    if (img == null)
    {
      ImageData data = createColorImageData(control, color);
      
      img = new Image(control.getDisplay(), data);
      this.mColorImageMap.put(color, img);
    }
    return img;
  }
  
  /**
   * Builds a 21x21, 4-bit image whose palette index 0 is transparent, index 1 is a black border
   * and index 2 is the color. The 20x20 square is drawn at offset 1, so image row 0 and column 0
   * keep index 0 and stay transparent. For example, x=0 and x=19 land on image columns 1 and 20 as
   * border pixels.
   */
  private ImageData createColorImageData(Control control, RGB color)
  {
    int size = 20;
    int indent = 1;
    
    int width = indent + size;
    int height = indent + size;
    int xoffset = indent;
    int yoffset = indent;
    

    RGB black = new RGB(0, 0, 0);
    PaletteData dataPalette = new PaletteData(new RGB[] { black, black, color });
    ImageData data = new ImageData(width, height, 4, dataPalette);
    data.transparentPixel = 0;
    

    int end = size - 1;
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        if ((x == 0) || (y == 0) || (x == end) || (y == end)) {
          data.setPixel(x + xoffset, y + yoffset, 1);
        } else {
          data.setPixel(x + xoffset, y + yoffset, 2);
        }
      }
    }
    return data;
  }
  
  public String getContainerName()
  {
    return "//Configuration//ui";
  }
  
  public String getFileName()
  {
    return "default.contenthub.layout.xml";
  }
  
  /**
   * Formats the color as "rgb(r,g,b)". The default gives "rgb(17,229,44)".
   */
  public String getBrandingColor()
  {
    if (this.mBrandingColorEnabled) {
      return "rgb(" + this.mBrandingColor.red + "," + this.mBrandingColor.green + "," + this.mBrandingColor.blue + ")";
    }
    return null;
  }
  
  public String getBrandingForegroundColor()
  {
    if (this.mForegroundColorEnabled) {
      // Returns "white" or "black" according to the toggle.
      return this.mWhiteForegroundColor ? "white" : "black";
    }
    return null;
  }
  
  public void dispose()
  {
    // Skips images that are already disposed, then lets the superclass dispose.
    for (Image image : this.mColorImageMap.values()) {
      if ((image != null) && (!image.isDisposed())) {
        image.dispose();
      }
    }
    super.dispose();
  }
}
