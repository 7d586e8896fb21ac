/*
 * Drives an icon combo of paragraph styles from a ParStyleComboController: each item shows an
 * image rendered from the style's view, and its data holds the style name and value. The
 * constructor registers as listener and fills the combo; on a VALUES change updateFromModel
 * rebuilds only the part of the list that differs, and on a SELECTION change only the selection
 * moves. Every image it creates is tracked in a set stored on the combo and disposed together with
 * the combo. Only a default selection forwards the chosen index to the controller.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.viewpainter.ViewModelPainterImage;
import de.dorrevia.mtext.tonic.ui.tool.AbstractToolController;
import de.dorrevia.mtext.tonic.ui.tool.ParStyleComboController;
import de.dorrevia.mtext.tonic.view.AbsoluteViewPositionVisitor;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * The paragraph style combo.
 */
public class ParStyleComboActionAdapter extends AbstractWidgetActionAdapter implements
    AbstractToolController.Listener<ParStyleComboController, ParStyleComboController.Model> {

  private final ParStyleComboController mController;

  private final AwtFontMetricsManager mFontMetricsManager;

  /**
   * One stateless listener is shared by all combos; it reaches each combo's images through that
   * combo's data.
   */
  private static final ComboDisposeListener COMBO_DISPOSE_LISTENER = new ComboDisposeListener();

  /**
   * Key under which each combo stores its set of images to dispose.
   */
  private static final String COMBO_IMAGES_DISPOSE = "Images on dispose";

  /**
   * Constructor.
   * 
   * @param widgetFactory the <code>WidgetFactory</code>
   * @param action the <code>Action</code>
   * @param resourceAccessor anything that provides images
   * @param fmm the <code>AwtFontMetricsManager</code>
   * @param controller the controller
   */
  public ParStyleComboActionAdapter(final WidgetFactory widgetFactory, final Action action,
      final Class<?> resourceAccessor, final AwtFontMetricsManager fmm,
      final ParStyleComboController controller) {
    super(widgetFactory, action, resourceAccessor);
    mController = controller;
    mFontMetricsManager = fmm;
    controller.addListener(this);
    // The combo is filled at once, so it matches the model before any change event arrives.
    updateFromModel(controller.getModel());
  }

  /**
   * Sets the enabled-state.
   * 
   * @param value the enabled-state
   */
  @Override
  protected void applyEnabled(final boolean value) {
    getCombo().setEnabled(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  <T extends Widget> Class<T> getWidgetClass() {
    return (Class) IconTextCombo.class;
  }

  private IconTextCombo getCombo() {
    return (IconTextCombo) findWidget();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void
      modelChanged(
          final AbstractToolController.ModelChangedEvent<ParStyleComboController, ParStyleComboController.Model> e) {
    final ParStyleComboController.Model m = e.getModel();
    // The kind of change is read from the controller rather than the event; any other change type
    // leaves the combo untouched.
    switch (mController.getLastChangeType()) {
    case VALUES:
      updateFromModel(m);
      break;
    case SELECTION:
      selectItem(m.getCurrent());
      break;
    default:
      return;
    }
  }

  /**
   * @param m the current model
   */
  protected void updateFromModel(final ParStyleComboController.Model m) {
    final IconTextCombo combo = getCombo();
    final Set<Image> imagesOnDispose = getComboImagesOnDispose(combo);
    final Display display = combo.getDisplay();
    final Point dpi = display.getDPI();
    final double scaleX = ((double) dpi.x) / 72000.0;
    final double scaleY = ((double) dpi.y) / 72000.0;

    // check, if we really need to update the content of the combo
    int itemCount = combo.getItemCount();
    // sizeDiff is the number of model entries beyond the combo's items; the existing items are
    // expected to match the last model entries.
    int sizeDiff = m.size() - itemCount;
    if (itemCount > 0) {
      int i = itemCount - 1;
      // Items are walked from last to first, pairing item i with model entry i + sizeDiff; at the
      // first mismatch, or a negative index when the model is shorter, that item and all above it
      // are removed. Example: model 5 and combo 3 give sizeDiff 2, so items 2, 1, 0 compare with
      // entries 4, 3, 2; if item 1 differs, items 1 and 0 go.
      for (; i >= 0; i--) {
        final StyleNameWithValueData itemNameWithValue = (StyleNameWithValueData) combo.getData(i);
        int index = i + sizeDiff;
        if ((index < 0) || !itemNameWithValue.compare(m.getName(index), m.getValue(index))) {
          for (; i >= 0; i--) {
            final Image image = combo.getImage(i);
            if (!image.isDisposed()) {
              image.dispose();
              // The image leaves the tracked set so the dispose listener won't see it again.
              imagesOnDispose.remove(image);
            }
            combo.remove(i);
          }
          // Now sizeDiff counts the model entries at the top still to be inserted; in the example
          // above it becomes 5 - 1 = 4.
          sizeDiff = m.size() - combo.getItemCount();
          break;
        }
      }
    }

    // ok, we replace the entries => calculate the
    // maximum width
    int comboMaxWidth = combo.getMaxImageWidth();
    // The needed width starts from the widest existing image and grows to the widest line among
    // the views still to be added.
    int maxWidth = comboMaxWidth;
    for (int i = sizeDiff - 1; i >= 0; i--) {
      ParentedView view = m.getView(i);
      final LineExtentFinder lineExtendFinder = new LineExtentFinder();
      view.accept(lineExtendFinder, null);

      int width = lineExtendFinder.getLineExtent().width;
      if (width > maxWidth) {
        maxWidth = width;
      }
    }

    // The widest current image is turned back into document units so the clip covers it too.
    final int comboWidth = (int) (comboMaxWidth / scaleX);
    // The clip is at least as wide as the button, the widest new line and the current images; its
    // height is the button height.
    final Rectangle clipRect = new Rectangle(0, 0,
        Math.max(Math.max(maxWidth, m.getButtonSize().getX()), comboWidth), m.getButtonSize()
            .getY());
    // Pixels are truncated using the same scale the painter uses.
    final org.eclipse.swt.graphics.Rectangle clipRectPx = new org.eclipse.swt.graphics.Rectangle(0,
        0, (int) (clipRect.width * scaleX), (int) (clipRect.height * scaleY));

    // widen the images of all present styles
    if (clipRectPx.width > comboMaxWidth) {
      List<IconTextCombo.ItemData> items = new ArrayList<IconTextCombo.ItemData>();
      // Items are taken out into a list first, because each is re-added at the end once its image
      // is redrawn.
      while (combo.getItemCount() > 0) {
        final Image image = combo.getImage(0);
        final String name = combo.getItem(0);
        final Object data = combo.getData(0);
        items.add(new IconTextCombo.ItemData(name, image, data));
        combo.remove(0);
      }

      final int sizei = items.size();
      for (int i = 0; i < sizei; i++) {
        final IconTextCombo.ItemData itemData = items.get(i);
        final Image image = itemData.image;
        ImageData imageData = image.getImageData();
        final RGB white = display.getSystemColor(SWT.COLOR_WHITE).getRGB();

        // The old image is drawn into a wider one on white, and white is then made the transparent
        // colour so the added area shows through.
        final Image newImage = new Image(display, clipRectPx.width, imageData.height);
        newImage.setBackground(new Color(null, white, 0));
        final GC gc = new GC(newImage);
        gc.drawImage(image, 0, 0);
        gc.dispose();

        final ImageData imageData2 = newImage.getImageData();
        imageData2.transparentPixel = imageData2.palette.getPixel(white);

        Image newImage2 = new Image(display, imageData2);
        combo.add(itemData.name, newImage2, itemData.data);
        imagesOnDispose.add(newImage2);
        // The intermediate image and the old one are disposed here; only newImage2 stays tracked.
        newImage.dispose();
        imagesOnDispose.remove(image);
        image.dispose();
      }
      // A relayout lets the combo pick up the wider images.
      combo.layout(true, true);
    }

    // add all styles beginning at the end of the list, each inserted at the top
    boolean attachListener = false;
    // Inserting each entry at index 0 from the highest index down leaves the new entries in model
    // order above the kept ones.
    for (int i = sizeDiff - 1; i >= 0; i--) {
      final String name = m.getName(i);
      final Image image = createImage(display, m.getView(i), scaleX, scaleY, clipRect, clipRectPx);
      // The item text is empty; name and value go into the data for the comparison on the next
      // update.
      combo.add("", image, new StyleNameWithValueData(name, m.getValue(i)), 0);
      imagesOnDispose.add(image);
      if (!attachListener && (image != null)) {
        attachListener = true;
      }
    }

    if (attachListener) {
      // Removing before adding keeps the shared listener registered once, however often this runs.
      combo.removeDisposeListener(COMBO_DISPOSE_LISTENER);
      combo.addDisposeListener(COMBO_DISPOSE_LISTENER);
    }
    // The selection is reapplied because items were removed and inserted.
    selectItem(m.getCurrent());
  }

  private static Set<Image> getComboImagesOnDispose(final IconTextCombo combo) {
    // The set is created and stored on first use; data of any other type yields null.
    final Object data = combo.getData(COMBO_IMAGES_DISPOSE);
    final Set<Image> ret;
    if (data == null) {
      ret = new HashSet<Image>();
      combo.setData(COMBO_IMAGES_DISPOSE, ret);
    }
    else if (data instanceof Set<?>) {
      ret = (Set<Image>) data;
    }
    else {
      ret = null;
    }
    return ret;
  }

  private void selectItem(final int index) {
    getCombo().select(index);
  }

  /**
   * Renders one view at the pixel clip size, scaled by the DPI factor, with its lines shifted so
   * their block is vertically centred.
   */
  private Image createImage(final Display display, final ParentedView view, final double scaleX,
      final double scaleY, final Rectangle clipRect,
      final org.eclipse.swt.graphics.Rectangle clipRectPx) {
    final LineExtentFinder findLine = new LineExtentFinder();
    view.accept(findLine, null);

    final AffineTransform tr = AffineTransform.getScaleInstance(scaleX, scaleY);
    // center
    final org.eclipse.swt.graphics.Rectangle lineExtent = findLine.getLineExtent();
    tr.translate(0., (clipRect.height - lineExtent.height) / 2 - lineExtent.y);

    final ViewModelPainterImage painter = new ViewModelPainterImage(clipRectPx,
        java.awt.Color.WHITE);
    painter.init(tr, tr, clipRect, mFontMetricsManager, Collections.emptyList(),
        Collections.emptyList(), Collections.emptyMap(), null, false);
    painter.acceptAndFinish(view);

    final ImageData image = painter.getResult();
    image.transparentPixel = 0x00ffffff;
    return new Image(display, image);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close(final AbstractToolController.Event<ParStyleComboController> e) {
    // nothing to be done
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void widgetSelected() {
    // nothing to be done
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void widgetDefaultSelected() {
    // An index of -1 means nothing is selected, so the controller is not called.
    int sel = getCombo().getSelectionIndex();
    if (sel > -1) {
      mController.select(sel);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void widgetDisposed() {
    // The controller is disposed before the inherited disposal runs.
    mController.dispose();
    super.widgetDisposed();
  }

  /**
   * Item data holding a style's name and value; compare needs both to be equal, and mName must not
   * be null because equals is called on it.
   */
  private static class StyleNameWithValueData {
    private String mName;

    private AbstractStyle mValue;

    /**
     * Constructor.
     * 
     * @param name the style name
     * @param value the style
     */
    public StyleNameWithValueData(final String name, final AbstractStyle value) {
      mName = name;
      mValue = value;
    }

    /**
     * @param name the name to compare to
     * @param value the style to compare to
     * @return true, if both name and value are equal
     */
    public boolean compare(final String name, final AbstractStyle value) {
      if (mName.equals(name)) {
        return mValue.equals(value);
      }
      return false;
    }
  }

  /**
   * Visits each line without descending into it and builds one box: the offset of the first
   * non-empty line, the widest line as the sum of its children's widths, and the summed heights of
   * the non-empty lines.
   */
  private static class LineExtentFinder extends AbsoluteViewPositionVisitor {

    private org.eclipse.swt.graphics.Rectangle mLineExtent;

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewVisitorResult visitLineStart(final LineView element, final Map userData) {
      final de.dorrevia.mtext.tonic.view.proptypes.Point size = element.getSize();
      if (element.getChildCount() > 0) {
        int childrenWidth = 0;
        for (int i = 0; i < element.getChildCount(); i++) {
          final ParentedView child = element.getChild(i);
          childrenWidth += child.getSize().getX();
        }
        if (mLineExtent == null) {
          mLineExtent =
              new org.eclipse.swt.graphics.Rectangle(getCurrentOffsetX(), getCurrentOffsetY(),
                  childrenWidth, size.getY());
        }
        else {
          mLineExtent.width = Math.max(mLineExtent.width, childrenWidth);
          mLineExtent.height += size.getY();
        }
      }

      // The line's children are already summed above, so the visitor need not enter them.
      return ViewVisitorResult.SKIP_CHILDREN;
    }

    org.eclipse.swt.graphics.Rectangle getLineExtent() {
      // With no non-empty line, an empty rectangle at the origin is returned.
      return mLineExtent == null ? new org.eclipse.swt.graphics.Rectangle(0, 0, 0, 0) : mLineExtent;
    }
  }

  private static class ComboDisposeListener implements DisposeListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void widgetDisposed(final DisposeEvent e) {
      // The combo being disposed supplies its own tracked set, and only images not yet disposed
      // are disposed.
      final IconTextCombo combo = (IconTextCombo) e.getSource();
      final Set<Image> images = getComboImagesOnDispose(combo);
      for (final Image image : images) {
        if (!image.isDisposed()) {
          image.dispose();
        }
      }
    }

  }
}
