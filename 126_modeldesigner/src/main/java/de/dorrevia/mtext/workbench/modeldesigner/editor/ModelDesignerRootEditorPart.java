/*
 * Root edit part of the model designer's graphical viewer; it builds its own stack of scaled
 * layers: a plain background layer, a background image layer, a dot grid, the printable content
 * and a feedback layer. The grid and background image layers are created lazily and cached in
 * fields, so repeated factory calls return the same instance. backgroundImageChanged later updates
 * the image layer. deactivate clears the input and the grid reference and disposes the image
 * layer's resources.
 */
package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.parts.BackgroundChangeListener;

import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ViewportAutoexposeHelper;
import org.eclipse.ui.IEditorInput;

/**
 * Extends the default root edit part to add some specific edit part layers
 */
public class ModelDesignerRootEditorPart extends ScalableFreeformRootEditPart implements BackgroundChangeListener {

  public static final String PROCESS_BACKGROUND_LAYER = "processBackgroundLayer"; //$NON-NLS-1$
  public static final String SUBJOB_BACKGROUND_LAYER = PROCESS_BACKGROUND_LAYER;

  /** Current editor input */
  private IEditorInput editorInput;
  /** The grid layer */
  private ModelDesignerGridLayer gridLayer;
  /** The process background layer */
  private BackgroundImageLayer bgImageLayer;

  /**
   * bgImageLayer is dereferenced right after super(), so the superclass constructor must already
   * have built the scaled layers through createScaledLayers. The field has no initializer, so the
   * value set during super() is kept.
   */
  public ModelDesignerRootEditorPart(IEditorInput editorInput, ModelDialogFactoryProvider modelDialogFactoryProvider) {
    super();
    this.editorInput = editorInput;
    bgImageLayer.setModelDialogFactoryProvider(modelDialogFactoryProvider);
  }

  /**
   * Only the primary layer and a connection layer above it are printable, so connections are
   * painted over the figures.
   */
  @Override
  protected LayeredPane createPrintableLayers() {
    FreeformLayeredPane layeredPane = new FreeformLayeredPane();
    layeredPane.add(new FreeformLayer(), PRIMARY_LAYER);
    layeredPane.add(new ConnectionLayer(), CONNECTION_LAYER);
    return layeredPane;
  }

  /**
   * The layer is cached, so later calls return the same instance that sits in the layer stack.
   */
  @Override
  protected GridLayer createGridLayer() {
    if (gridLayer == null)
      gridLayer = new ModelDesignerGridLayer();
    return gridLayer;
  }

  protected BackgroundImageLayer createBackgroundImageLayer() {
    if (bgImageLayer == null)
      bgImageLayer = new BackgroundImageLayer();
    return bgImageLayer;
  }

  /**
   * @see org.eclipse.gef.editparts.ScalableRootEditPart#createScaledLayers()
   */
  @Override
  protected ScalableFreeformLayeredPane createScaledLayers() {
    // Layers are painted in the order they are added, so the backgrounds lie under the grid, the
    // grid lies under the model figures and feedback is drawn on top.
    ScalableFreeformLayeredPane layers = new ScalableFreeformLayeredPane();
    layers.add(new FreeformLayer(), PROCESS_BACKGROUND_LAYER);
    layers.add(createBackgroundImageLayer(), SUBJOB_BACKGROUND_LAYER);
    layers.add(createGridLayer(), GRID_LAYER);
    layers.add(getPrintableLayers(), PRINTABLE_LAYERS);
    layers.add(new FeedbackLayer(), SCALED_FEEDBACK_LAYER);
    return layers;
  }

  class FeedbackLayer extends FreeformLayer {
    /**
     * Constructor
     */
    FeedbackLayer() {
      super();
      // Disabled so that the search for mouse event targets skips it, and clicks pass through
      // feedback figures to the parts below.
      setEnabled(false);
    }
  }

  public IEditorInput getEditorInput() {
    return editorInput;
  }

  /**
   * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart
   */
  @Override
  public Object getAdapter(Class key) {
    // Insets(100) applies the same margin on all four sides, and a new helper is created on each
    // request.
    if (key == AutoexposeHelper.class) {
      // use an auto expose helper with some margins: this allows us to scroll a
      // little bit more than the actual viewer.
      AutoexposeHelper helper = new ViewportAutoexposeHelper(this, new Insets(100));
      return helper;
    } 
    return super.getAdapter(key);
  }

  /**
   * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#deactivate()
   */
  @Override
  public void deactivate() {
    super.deactivate();
    this.editorInput = null;
    this.gridLayer = null;
    // Unlike the other fields, the image layer is not cleared; only its resources are disposed.
    this.bgImageLayer.disposeResources();
  }

  /**
   * @see de.dorrevia.mtext.workbench.modeldesigner.parts.BackgroundChangeListener#backgroundImageChanged(java.lang.String, de.dorrevia.mtext.editor.device.ImagePosition)
   */
  @Override
  public void backgroundImageChanged(String file, ImagePosition position) {
    // Forwards the file and position to the image layer, which is the same instance placed in the
    // layer stack by createScaledLayers.
    bgImageLayer.setImage(file, position);
  }

}
