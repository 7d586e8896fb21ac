/*
 * Edits one picture's placement and appearance in a modal Swing dialog, for either a positioned
 * picture or an inline one. The constructor picks the dialog variant and its owner window, then
 * init wires the OK, cancel and size listeners and resets all fields. A caller fills the fields
 * with one of the setValues overloads, calls execute, which blocks until OK or cancel hides the
 * dialog, and then reads the result with getValues or getInlineImageValues. The image metadata
 * that loadImage resolves is kept in mImage and drives the preview, OK enabling and aspect-ratio
 * syncing of width and height.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.AngleUnit;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.InlineImage;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SwingPictureDialogController implements IPictureDialog
{
  /**
   * The view; when inline is true it is a SwingInlinePictureDialog, and its fields (tfX, tfWidth,
   * panelButtons and so on) are read and written directly by this controller.
   */
  private SwingPictureDialog mDialog;
  private SwingLocalizator mLocalizator;
  private BitmapImageResolver mResolver;
  /**
   * Metadata of the picture shown in the preview, or null when nothing is loaded or the lookup
   * failed; size listeners do nothing while it is null.
   */
  private BitmapImageMetadata mImage;
  /**
   * Value execute returns: 1 once OK passes checkDialogValues, otherwise 128, which cancel and
   * window closing set again.
   */
  private int mResult = 128;
  /**
   * Folder that picture names are resolved against when metadata and preview images are fetched.
   */
  private FolderName mBase;
  /**
   * Name of the picture being edited, set by the setValues overloads; names starting with mtx: are
   * stored as a project-relative full name instead.
   */
  private String mImageName;
  private final DialogFactory mDialogFactory;
  /**
   * Vertical anchor read in setValues(String, Image); getValues reuses it when relative
   * positioning stays selected, so a relative anchor other than the default survives a round trip.
   */
  private Anchor.Vertical mOriginalVerticalAnchor;
  /**
   * True for inline pictures; checkDialogValues then skips the X and Y checks.
   */
  private boolean mInline;

  /**
   * The owner is taken from a SwingDialog or an IFrame parent and is null for any other parent.
   * mBase and mResolver are assigned before init because init ends in resetDialog and loadImage,
   * which read them; the dialog is placed relative to its owner only after init has built its
   * content.
   */
  public SwingPictureDialogController(IComposite parent,
                                      DialogFactory dialogFactory,
                                      FolderName base,
                                      BitmapImageResolver resolver,
                                      IHelpSystemProvider helpSystem,
                                      OptionStorage optionStorage,
                                      boolean inline) throws ImageRendererNotAvailableException
  {
    mInline = inline;
    DialogConfiguration configuration = dialogFactory.getDialogConfiguration();
    mDialogFactory = dialogFactory;
    if (inline)
    {
      if (parent instanceof SwingDialog)
      {
        mDialog = new SwingInlinePictureDialog(((SwingDialog)parent).getDialog(), configuration, helpSystem, optionStorage);
      }
      else if (parent instanceof IFrame)
      {
        mDialog = new SwingInlinePictureDialog(((IFrame)parent).getFrame(), configuration, helpSystem, optionStorage);
      }
      else
      {
        mDialog = new SwingInlinePictureDialog((Frame)null, configuration, helpSystem, optionStorage);
      }
    }
    else
    {
      if (parent instanceof SwingDialog)
      {
        mDialog = new SwingPictureDialog(((SwingDialog)parent).getDialog(), configuration, helpSystem, optionStorage);
      }
      else if (parent instanceof IFrame)
      {
        mDialog = new SwingPictureDialog(((IFrame)parent).getFrame(), configuration, helpSystem, optionStorage);
      }
      else
      {
        mDialog = new SwingPictureDialog((Frame)null, configuration, helpSystem, optionStorage);
      }
    }
    mBase = base;
    mResolver = resolver;
    init();
    mDialog.setLocationRelativeTo(mDialog.getParent());
  }

  /**
   * Because the dialog is modal, setVisible(true) returns only after OK or cancel hides it, so
   * mResult then holds the outcome of that run.
   */
  public int execute()
  {
    mDialog.setModal(true);
    mDialog.resetEditFieldSelection();
    mDialog.setVisible(true);
    return mResult;
  }

  /**
   * Localizer lookup comes first because the title and all validation messages are read from it.
   */
  private void init() throws ImageRendererNotAvailableException
  {
    mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
    mDialog.setTitle(mLocalizator.getString("PictureDialogPICTURE_CAPTION"));
    setupOkCancelPanel();
    // Changes within the size text fields
    EditSizeChangeListener cl = new EditSizeChangeListener();
    mDialog.tfWidth.getModel().addChangeListener(cl);
    mDialog.tfHeight.getModel().addChangeListener(cl);

    // Runs when the keep-aspect-ratio control fires and recomputes height from the current width
    // using the picture's own ratio; for a 400 x 200 picture (ratio 2) and a width of 3000
    // internal units the height becomes 1500. Pictures with a zero or negative dimension are left
    // alone.
    ActionListener ratioActionListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (mDialog.isKeepAspectRatio() && mImage != null)
        {
          double w = mImage.getWidth();
          double h = mImage.getHeight();
          if (w > 0 && h > 0)
          {
            double ratio = w / h;
            double width = ((UnitValue)mDialog.tfWidth.getValue()).getValue(UnitValue.INTERNAL);
            double newHeight = width / ratio;
            mDialog.tfHeight.setValue(new UnitValue(Math.round(newHeight), UnitValue.INTERNAL));
          }
        }
      }
    };

    // Passes the keep-original-size state and the current metadata to the dialog so it can enable
    // or fill the size fields.
    ChangeListener originalChangedListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        mDialog.setOriginalEnabled(mDialog.isKeepOriginalSize(), mImage);
      }
    };

    mDialog.initDialog(ratioActionListener, originalChangedListener);
    // Reset runs after initDialog so the dialog starts with default values, OK disabled and the
    // no-picture placeholder.
    resetDialog();
    mDialog.addWindowListener(new WindowAdapter()
    {
      // Focus goes to the X field, or to the width field when the dialog variant has no X field.
      public void windowActivated(final WindowEvent e)
      {
        if (mDialog.tfX != null)
          mDialog.tfX.requestFocusInWindow();
        else if (mDialog.tfWidth != null)
          mDialog.tfWidth.requestFocusInWindow();
      }

      // Closing the window through its frame counts as cancel, so execute returns 128.
      public void windowClosing(WindowEvent e)
      {
        performCancelClicked();
      }
    });
  }

  private void setupOkCancelPanel()
  {
    mDialog.panelButtons.addOkListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        performOkClicked();
      }
    });
    mDialog.panelButtons.addCancelListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        performCancelClicked();
      }
    });
  }

  private void setOkEnabled(boolean enabled)
  {
    mDialog.panelButtons.setOkEnabled(enabled);
  }

  /**
   * Clears the preview, enables position, size and OK, then resolves metadata: a barcode supplies
   * it directly, otherwise the stored name is parsed and looked up in mBase. A bad name or a
   * failed lookup leaves mImage null, which shows the no-picture label and disables OK again.
   */
  private void loadImage(ImageData imageData) throws ImageRendererNotAvailableException
  {
    mDialog.previewPanel.removeAll();
    setPositionSizeEnabled(true);
    // Size is taken before new content is added and given to the preview component as its area.
    Dimension dim = mDialog.previewPanel.getSize();
    setOkEnabled(true);
    // X and Y are zeroed on every load; the null check covers dialog variants without position
    // fields.
    if (mDialog.tfX != null && mDialog.tfY != null)
    {
      mDialog.tfX.setValue(new UnitValue(0, UnitValue.INTERNAL));
      mDialog.tfY.setValue(new UnitValue(0, UnitValue.INTERNAL));
    }
    String selected = getName();
    DocumentName name = null;
    mImage = null;
    if (imageData instanceof BarcodeImageData)
    {
      mImage = ((BarcodeImageData)imageData).getImageMetadata();
    }
    else if (selected != null)
    {
      try
      {
        name = DocumentName.fromPath(selected);
        try
        {
          mImage = mResolver.getImageMetadata(mBase, name);
        }
        catch (IOException | ProviderException e)
        {
          mImage = null;
        }
      }
      catch (InvalidFolderNameException e)
      {
        mImage = null;
      }
    }
    if (mImage != null)
    {
      if (imageData instanceof BarcodeImageData)
      {
        BarcodePreview bprv = new BarcodePreview(new SwingBarcodeResolver(BarcodeEngine.BARCODE4J), dim);
        mDialog.previewPanel.add(bprv, BorderLayout.CENTER);
        mDialog.previewPanel.validate();
        bprv.setResource((BarcodeImageData)imageData);
      }
      else
      {
        ImagePreview impr = new ImagePreview(mResolver, dim);
        mDialog.previewPanel.add(impr, BorderLayout.CENTER);
        mDialog.previewPanel.validate();
        impr.setResource(mBase, name);
      }
      // Rotation is reset to 0 for a found picture; setValues sets the real angle afterwards.
      mDialog.tfAngle.setValue(new AngleUnit(0, AngleUnit.DEGREE));
    }
    else
    {
      mDialog.previewPanel.add(mDialog.getNoPictureLabel(), BorderLayout.CENTER);
      setOkEnabled(false);
    }

    // Receives null when no picture was found, so the dialog can clear its original-size value.
    mDialog.setOriginalValue(mImage);

    mDialog.previewPanel.validate();
    mDialog.previewPanel.repaint();
  }

  /**
   * The dialog is hidden only when validation passes; otherwise an error names the problem, focus
   * moves to the offending field and mResult is left unchanged.
   */
  private void performOkClicked()
  {
    try
    {
      checkDialogValues();
      mResult = 1;
      mDialog.setVisible(false);
    }
    catch (FieldValueException e)
    {
      mDialogFactory.errorMessage("bildeinfgen.htm", mDialogFactory.getParentWindow(mDialog), e.getMessage());
      JComponent component = e.getComponent();
      if (component != null)
        component.requestFocus();
    }
  }

  private void performCancelClicked()
  {
    mResult = 128;
    mDialog.setVisible(false);
  }

  /**
   * Sets every field to its default and ends with loadImage(null) to rebuild the preview; a
   * renderer failure there is swallowed so reset never throws.
   */
  public void resetDialog()
  {
    mImage = null;
    mDialog.setImagePositionX(null);
    mDialog.setImagePositionY(null);
    mDialog.setImageWidth(null);
    mDialog.setImageHeight(null);
    mDialog.setBaselineShift(null);
    mDialog.tfAngle.setValue(null);
    // Defaults: relative position, explicit size (not original), aspect ratio kept, text not
    // wrapped behind.
    mDialog.setImagePositionRelative(true);
    mDialog.setKeepOriginalSize(false);
    mDialog.setKeepAspectRatio(true);
    mDialog.setWrapBehind(false);

    IParagraphGapsPanel gaps =  mDialog.getGaps();
    gaps.setGapAfterResolution(SpaceResolution.COMBINE,null);
    gaps.setGapBeforeResolution(SpaceResolution.COMBINE,null);
    gaps.setSpaceAfter(0,null);
    gaps.setSpaceBefore(0,null);
    gaps.setTopLineDistance(0,null);

    mDialog.setBreakAfter(BreakType.NONE);
    mDialog.setBreakBefore(BreakType.NONE);
    mDialog.setMinSpace(null);
    mDialog.setImageBordered(false);
    mDialog.setImageHidden(false);
    mDialog.setImageKeepWithNext(false);
    mDialog.setImageKeepWithPrevious(false);
    mDialog.setImagePrevWidows(0);
    mDialog.setImageDescription(null);

    setPositionSizeEnabled(false);
    setOkEnabled(false);
    try
    {
      loadImage(null);
    }
    catch (ImageRendererNotAvailableException e)
    {
      // ignore
    }
  }

  private void setPositionSizeEnabled(boolean enabled)
  {
    mDialog.setPositionSizeEnabled(enabled);
  }

  /**
   * Carries the field that failed validation so performOkClicked can focus it after showing the
   * message.
   */
  private static class FieldValueException extends Exception
  {
    private final JComponent mComponent;

    FieldValueException(final JComponent component, final String message)
    {
      super(message);
      mComponent = component;
    }

    public JComponent getComponent()
    {
      return mComponent;
    }
  }

  /**
   * Checks run in order X, Y (positioned pictures only), width, height, rotation, and the first
   * missing value is reported.
   */
  private void checkDialogValues() throws FieldValueException
  {
    if (!mInline)
    {
      if (mDialog.getImagePositionX() == null)
        throw new FieldValueException(mDialog.tfX, mLocalizator.getString("PictureDialogMISSING_X_POSITION"));

      if (mDialog.getImagePositionY() == null)
        throw new FieldValueException(mDialog.tfY, mLocalizator.getString("PictureDialogMISSING_Y_POSITION"));
    }
    if (mDialog.getImageWidth() == null)
      throw new FieldValueException(mDialog.tfWidth, mLocalizator.getString("PictureDialogMISSING_WIDTH"));

    if (mDialog.getImageHeight() == null)
      throw new FieldValueException(mDialog.tfHeight, mLocalizator.getString("PictureDialogMISSING_HEIGHT"));

    if (mDialog.tfAngle.getValue() == null)
      throw new FieldValueException(mDialog.tfAngle, mLocalizator.getString("PictureDialogMISSING_ROTATION"));
  }

  public String getName()
  {
    return mImageName;
  }

  /**
   * A null name returns at once and leaves the dialog unchanged. loadImage must run before the
   * fields are set because it zeroes X, Y and rotation, which the following lines overwrite.
   */
  public void setValues(String name, Image image) throws ImageRendererNotAvailableException
  {
    if (name == null)
      return;
    String mtxName = name;
    if (name.startsWith("mtx:"))
    {
      DocumentName dn = DocumentNameUriUtil.fromUri(mtxName);
      dn = new DocumentName(dn.getFolderName().getProjectRelativePath(), dn.getName());
      mtxName = dn.getFullName();
    }
    mImageName = mtxName;
    loadImage(image.getImageData());
    mDialog.setImagePosition(image.getPosition());
    mDialog.setImageSize(image.getImageSize());
    mOriginalVerticalAnchor = image.getVerticalAnchor();
    // Relative positioning is shown as on when either the horizontal position or the vertical
    // anchor is relative.
    mDialog.setImagePositionRelative(image.isPositionRelativeX() || image.getVerticalAnchor().isRelative());
    // No explicit size on the picture means it uses its original size.
    mDialog.setKeepOriginalSize(image.getImageSize() == null);
    mDialog.tfAngle.setValue(new AngleUnit(image.getRotation(), AngleUnit.DEGREE));
    mDialog.setWrapBehind(ImageProperty.Wrap.THROUGH.equals(image.getWrap()));
    IParagraphGapsPanel gaps = mDialog.getGaps();
    gaps.setGapAfterResolution(image.getSpaceAfterResolution(),null);
    gaps.setGapBeforeResolution(image.getSpaceBeforeResolution(),null);
    gaps.setSpaceAfter(image.getBottom(),null);
    // Minimum space fills the gaps panel's top line distance and the min-space field; a zero shows
    // as an empty field, and getValues turns an empty field back into 0.
    int minimumSpace = image.getMinimumSpace();
    gaps.setTopLineDistance(minimumSpace,null);
    mDialog.setBreakAfter(image.getBreakAfter());
    mDialog.setBreakBefore(image.getBreakBefore());
    mDialog.setMinSpace(minimumSpace == 0 ? null: new UnitValue(minimumSpace, UnitValue.INTERNAL));
    mDialog.setImageBordered(image.isBordered());
    mDialog.setImageHidden(image.isHidden());
    mDialog.setImageKeepWithNext(image.isBindWithNext());
    mDialog.setImageKeepWithPrevious(image.isBindWithPrevious());
    mDialog.setImagePrevWidows(image.getPrevWidowsValue());
    mDialog.setImageDescription(image.getDescription());
    mDialog.setImageLink(image.getLink());
  }

  /**
   * Keeps width and height at the picture's aspect ratio while the user types. mUpdating blocks
   * re-entry, because setting the other field fires its own model change, which would otherwise
   * recompute the field just edited.
   */
  class EditSizeChangeListener implements ChangeListener
  {
    private boolean mUpdating;

    public void stateChanged(ChangeEvent evt)
    {
      if (mImage != null && !mUpdating)
      {
        mUpdating = true;
        try
        {
          if (mDialog.isKeepAspectRatio())
          {
            double w = mImage.getWidth();
            double h = mImage.getHeight();
            if (w > 0 && h > 0)
            {
              double ratio = w / h;
              Object source = evt.getSource();
              // The event source is matched against the field models to tell which side changed; a
              // cleared field (null value) triggers nothing. For a 400 x 200 picture a height of
              // 1000 gives a width of 2000.
              if (source.equals(mDialog.tfWidth.getModel()) && mDialog.tfWidth.getValue() != null)
              {
                double width = ((UnitValue)mDialog.tfWidth.getValue()).getValue(UnitValue.INTERNAL);
                double newHeight = width / ratio;
                mDialog.setImageHeight(new UnitValue(Math.round(newHeight), UnitValue.INTERNAL));
              }
              else if (source.equals(mDialog.tfHeight.getModel()) && mDialog.tfHeight.getValue() != null)
              {
                double height = ((UnitValue)mDialog.tfHeight.getValue()).getValue(UnitValue.INTERNAL);
                double newWidth = height * ratio;
                mDialog.setImageWidth(new UnitValue(Math.round(newWidth), UnitValue.INTERNAL));
              }
            }
          }
        }
        finally
        {
          mUpdating = false;
        }
      }
    }
  }

  /**
   * Expects X and Y to be set, which OK enforces for positioned pictures. Size is stored only when
   * original size is off, and the sizeFix flag records that choice.
   */
  public ImagePropertyMap getValues()
  {
    ImagePropertyMap props = new ImagePropertyMap();
    UnitValue x = mDialog.getImagePositionX();
    UnitValue y = mDialog.getImagePositionY();
    Point location = new Point((int)x.getValue((UnitValue.INTERNAL)), (int)y.getValue(UnitValue.INTERNAL));
    props.setPosition(location);
    boolean sizeFix = mDialog.isKeepOriginalSize();
    if (!sizeFix)
    {
      props.setSize(mDialog.getImageSize());
    }
    props.setPositionRelativeX(mDialog.isImagePositionRelative());
    Anchor.Vertical verticalAnchor;
    // Relative keeps the original anchor if it was relative and otherwise uses RELATIVE_TOP, so
    // this branch needs mOriginalVerticalAnchor to have been set by setValues(String, Image).
    // Absolute positioning always maps to ABSOLUTE.
    if (mDialog.isImagePositionRelative())
    {
      if (mOriginalVerticalAnchor.isRelative())
      {
        verticalAnchor = mOriginalVerticalAnchor;
      }
      else
      {
        verticalAnchor = Anchor.Vertical.RELATIVE_TOP;
      }
    }
    else
    {
      verticalAnchor = Anchor.Vertical.ABSOLUTE;
    }
    props.setVerticalAnchor(verticalAnchor);

    props.setSizeFix(sizeFix);
    props.setRotation(mDialog.getRotation());
    props.setBordered(mDialog.isImageBordered());
    // The wrap-behind check box maps to THROUGH, otherwise BETWEEN, matching how setValues read
    // it.
    props.setWrap(mDialog.isWrapBehind() ? ImageProperty.Wrap.THROUGH: ImageProperty.Wrap.BETWEEN);
    props.setHidden(mDialog.isImageHidden());
    IParagraphGapsPanel gaps = mDialog.getGaps();
    props.setBottom(gaps.getSpaceAfter());
    props.setBreakAfter(mDialog.getBreakAfter());
    props.setBreakBefore(mDialog.getBreakBefore());
    props.setBindWithNext(mDialog.isImageKeepWithNext());
    props.setBindWithPrevious(mDialog.isImageKeepWithPrevious());
    UnitValue minSpace = mDialog.getMinSpace();
    props.setMinimumSpace(minSpace == null ? 0:(int)minSpace.getValue(UnitValue.INTERNAL));
    props.setPrevWidows(mDialog.getImagePrevWidows());
    props.setSpaceAfterResolution(gaps.getGapAfterResolution());
    props.setSpaceBeforeResolution(gaps.getGapBeforeResolution());
    props.setDescription(mDialog.getImageDescription());
    props.setLink(mDialog.getImageLink());
    return props;
  }

  /**
   * Protecting disables position, size and OK; unprotecting does not enable everything but lets
   * the dialog decide from the keep-original-size state and the current metadata.
   */
  public void setProtected(boolean protect)
  {
    if (protect)
    {
      setPositionSizeEnabled(false);
    }
    else
    {
      mDialog.setOriginalEnabled(mDialog.isKeepOriginalSize(), mImage);
    }
    setOkEnabled(!protect);
  }

  /**
   * Same name handling as the other overload; values missing from the properties fall back to
   * defaults (angle 0, not hidden, no border, baseline shift 0, empty description and link).
   */
  public void setValues(String name, InlineImage image) throws ImageRendererNotAvailableException
  {
    InlineImageProperties inlineImageProperties = image.getProperties();
    if (name == null)
    {
      return;
    }
    String mtxName = name;
    if (name.startsWith("mtx:"))
    {
      DocumentName dn = DocumentNameUriUtil.fromUri(mtxName);
      dn = new DocumentName(dn.getFolderName().getProjectRelativePath(), dn.getName());
      mtxName = dn.getFullName();
    }
    mImageName = mtxName;
    loadImage(image.getImageData());
    // A missing width or height becomes -1 so the branches below can derive it.
    int width = (int)(inlineImageProperties.get(InlineImageProperties.WIDTH) == null ?
      -1:inlineImageProperties.get(InlineImageProperties.WIDTH).getValue().getValue(UnitValue.INTERNAL));
    int height = (int)(inlineImageProperties.get(InlineImageProperties.HEIGHT) == null ?
      -1:inlineImageProperties.get(InlineImageProperties.HEIGHT).getValue().getValue(UnitValue.INTERNAL));
    int imageWidth = image.getImageData().getWidth();
    int imageHeight = image.getImageData().getHeight();
    // With neither set, height is 1000 times the font point size and width follows the picture's
    // ratio: a 12 pt font gives height 12000, and a 300 x 150 picture then gets width 24000. With
    // one set, the other is scaled, for example width 6000 on 300 x 150 gives height 3000.
    if (width == -1 && height == -1)
    {
      height = (int)(1000 * image.getFont().getPointSize());
      width = (int)Math.round(((double)imageWidth * height / imageHeight));
    }
    else if (width == -1)
    {
      width = (int)(Math.round((double)imageWidth * height / imageHeight));
    }
    else if (height == -1)
    {
      height = (int)Math.round((double)imageHeight * width / imageWidth);
    }
    mDialog.setImageSize(new Point(width, height));
    if ((inlineImageProperties.get(InlineImageProperties.BASELINE_SHIFT)) != null)
    {
      double baselineShiftValue = inlineImageProperties.get(InlineImageProperties.BASELINE_SHIFT).
        getValue().getValue(UnitValue.INTERNAL);
      mDialog.tfBaselineShift.setValue(new UnitValue(baselineShiftValue, UnitValue.INTERNAL));
    }
    else
    {
      mDialog.tfBaselineShift.setValue(new UnitValue(0 , UnitValue.INTERNAL));
    }
    // Original size stays on only when the inline image has no explicit size.
    mDialog.setKeepOriginalSize(image.getImageSize() == null);
    if (inlineImageProperties.get(InlineImageProperties.ROTATION) != null)
    {
      mDialog.tfAngle.setValue(new AngleUnit((inlineImageProperties.get(InlineImageProperties.ROTATION)).
        getValue().intValue(), AngleUnit.DEGREE));
    }
    else
    {
      mDialog.tfAngle.setValue(new AngleUnit(0, AngleUnit.DEGREE));
    }
    if (inlineImageProperties.get(InlineImageProperties.HIDDEN) != null)
    {
      mDialog.setImageHidden((inlineImageProperties.get(InlineImageProperties.HIDDEN)).
        getValue().booleanValue());
    }
    else
    {
      mDialog.setImageHidden(false);
    }
    if (inlineImageProperties.get(InlineImageProperties.BORDER) != null)
    {
      mDialog.setImageBordered((inlineImageProperties.get(InlineImageProperties.BORDER)).
        getValue().booleanValue());
    }
    else
    {
      mDialog.setImageBordered(false);
    }
    if (inlineImageProperties.get(InlineImageProperties.DESCRIPTION) != null)
    {
      mDialog.setImageDescription(inlineImageProperties.get(InlineImageProperties.DESCRIPTION).
        getValue());
    }
    else
    {
      // An absent description or link shows as empty, and getInlineImageValues leaves empty ones
      // out, so absent values stay absent after a round trip.
      mDialog.setImageDescription("");
    }
    if (inlineImageProperties.get(InlineImageProperties.LINK) != null)
    {
      mDialog.setImageLink(inlineImageProperties.get(InlineImageProperties.LINK).
        getValue());
    }
    else
    {
      mDialog.setImageLink("");
    }
  }

  /**
   * Width and height are written only when larger than zero, so a zero size is left out of the
   * result. Rotation, border, hidden and baseline shift are always written, and the URL comes from
   * the argument instead of the dialog.
   */
  public InlineImageProperties getInlineImageValues(String url)
  {
    InlineImageProperties result = new InlineImageProperties();
    if (mDialog.getImageWidth().getValue(UnitValue.CM) >  0)
    {
      result.set(InlineImageProperties.WIDTH, InlineImageProperties.WIDTH.createValue(mDialog.getImageWidth()));
    }
    if (mDialog.getImageHeight().getValue(UnitValue.CM) >  0)
    {
      result.set(InlineImageProperties.HEIGHT, InlineImageProperties.HEIGHT.createValue(mDialog.getImageHeight()));
    }
    result.set(InlineImageProperties.ROTATION, InlineImageProperties.ROTATION.createValue(mDialog.getRotation()));
    result.set(InlineImageProperties.BORDER, InlineImageProperties.BORDER.createValue(mDialog.isImageBordered()));
    result.set(InlineImageProperties.HIDDEN, InlineImageProperties.HIDDEN.createValue(mDialog.isImageHidden()));
    result.set(InlineImageProperties.BASELINE_SHIFT, InlineImageProperties.BASELINE_SHIFT.
      createValue(mDialog.getBaselineShift()));
    if (!StringUtilities.isEmpty(mDialog.getImageDescription()))
    {
      result.set(InlineImageProperties.DESCRIPTION, InlineImageProperties.DESCRIPTION.
        createValue(mDialog.getImageDescription()));
    }
    if (!StringUtilities.isEmpty(mDialog.getImageLink()))
    {
      result.set(InlineImageProperties.LINK, InlineImageProperties.LINK.
        createValue(mDialog.getImageLink()));
    }
    result.set(InlineImageProperties.URL, InlineImageProperties.URL.createValue(url));
    return result;
  }
}
