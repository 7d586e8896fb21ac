/*
 * Draws a form field's rendered component into an SWT image cached at the current zoom, and links
 * the field's model to the property sheet. The figure from createFigure paints that cache and
 * builds it again when it has been disposed, which happens when the zoom changes, on
 * refreshFigureImage and on deactivate. refreshFigureImage must run before the first paint,
 * because it loads the component that renderBufferredImage draws. Property reads map the model's
 * values to sheet values. Property writes run a FormFieldCommonPropertiesCommand and then fire
 * change events. The id-to-descriptor map used for value conversion is built on first use.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.java2d.RendererGraphics2DDevice;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.ui.SwingFontManager;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedComponent;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.device.ScaledGraphics;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.property.DataProviderNamePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.FormFieldEventValue;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldEvent;
import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.FormFieldCommonPropertiesCommand;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.apache.fop.image.FontInfoContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Erweiterung eine abstrakte Basisklasse für alle Textform-Bereiche in einem
 * Formular ( Text, Combobox, Input usw).
 */
public abstract class AbstractFormFieldEditorPart extends AbstractImageEditorPart {

    /**
     * Set on every refreshFigureImage from the model and drawn by renderBufferredImage; it is null
     * until the first refresh.
     */
    private RenderedComponent mComponent;
    /**
     * Found lazily by getZeroPoint among the sibling parts and kept once found.
     */
    private FormFieldZeroPointEditorPart mZeroPoint;
    /**
     * Built on the first call to propertyToEditor or editorToProperty and reused afterwards.
     */
    private HashMap<Object, IPropertyDescriptor> mDescriptors;
    /**
     * Cached rendering of the component at the zoom the figure last saw; it is owned by this part
     * and freed in disposeImages.
     */
    private Image mSwtImage;
    private SwingFontManager mFontManager;

    /**
     * Konstruktor.
     *
     * @param model das DesignerObject
     */
    public AbstractFormFieldEditorPart(final SimpleObject model) {
        super(model);
    }

    /**
     * function to get the font manager.
     *
     * @return the font manager
     */
    public SwingFontManager getFontManager() {
        // Created on the first call; later calls return the same instance.
        if (mFontManager == null) {
            mFontManager = new SwingFontManager();
        }

        return mFontManager;
    }


    @Override
    protected boolean drawFrame() {
        // Returns false, so this part does not ask for a frame.
        return false;
    }

    @Override
    protected BufferedImage getBufferedImage() {
        // Returns no image; the figure built in createFigure renders and paints its own image.
        return null;
    }

    /**
     * Erzeugt und initioalisiert das zugehörige Figure.
     *
     * @return das Figure
     */
    @Override
    protected IFigure createFigure() {

        // Anonymous figure that paints the cached image scaled back to the zoom and takes its
        // bounds from the model when it sits inside a virtual group.
        ImageFigure figureImage = new ImageFigure() {

            // Zoom the cached image was rendered for; it starts at 0.0, so the first paint at any
            // nonzero zoom disposes the (empty) cache and renders.
            private double mZoom;

            @Override
            protected void paintFigure(Graphics g) {

                // The cast requires the graphics to be a ScaledGraphics; any other Graphics throws
                // ClassCastException here.
                double zoom = ((ScaledGraphics) g).getAbsoluteScale();
                // A zoom change, for example from 1.0 to 2.0, drops the old image so the next step
                // renders one at the new resolution instead of stretching the old one.
                if (mZoom != zoom) {
                    mZoom = zoom;
                    disposeImages();
                }

                // Uses the overridden getBounds below, so a field inside a virtual group clips to
                // the bounds taken from its model.
                Rectangle clipRect = getBounds();

                // set the transparency
                int alpha = setTransparency(g);
                // The finally block gives back the alpha saved by setTransparency even if
                // rendering or drawing throws.
                try {
                    g.setClip(clipRect);
                    // Renders only when no cached image exists, so repeated paints at the same
                    // zoom reuse one image.
                    if (mSwtImage == null) {
                        // get current output device
                        double scale = zoom;
                        // The zoom is converted with modelToScreen before being used as the device
                        // scale for both axes.
                        scale = DesignerXYLayoutPolicy.modelToScreen(scale);
                        final RendererGraphics2DDevice device = new RendererGraphics2DDevice(scale, scale);
                        // die Schriftarten aus dem Destination-Tree holen
                        FontInfoContainer previewFonts = UI.getInstance().getDestinationPreviewFonts(null);
                        // Preview fonts are optional; when none are returned the device keeps its
                        // own font setup.
                        if (previewFonts != null) {
                            device.setFontInfoContainer(previewFonts);
                        }
                        // The graphics and clip rectangle are passed along, but the size comes
                        // from the part's bounds inside renderBufferredImage.
                        BufferedImage bufferedImage = renderBufferredImage(device, g,
                                clipRect);

                        // The AWT image is converted to SWT image data; the new Image is kept
                        // until disposeImages.
                        ImageData imageData = CommonFigureHelper.convertImageToSWT(bufferedImage);
                        mSwtImage = new Image(Display.getDefault(), imageData);
                    }

                    // Size of the cached image in device pixels.
                    org.eclipse.swt.graphics.Rectangle size = mSwtImage
                            .getBounds();

                    // The whole image is drawn into a target of size divided by zoom at the clip
                    // origin; for example a 200x100 image at zoom 2.0 fills a 100x50 area, which
                    // the scaled graphics enlarges back to 200x100 on screen.
                    g.drawImage(mSwtImage, 0, 0, size.width, size.height, clipRect.x(), clipRect.y(),
                            (int) (size.width / zoom), (int) (size.height / zoom));

                } finally {
                    // Runs on both normal and exceptional exit from the try block.
                    restoreTransparency(g, alpha);
                }

            }

            @Override
            public Rectangle getBounds() {

                Rectangle result;
                // Inside a virtual group figure the bounds are computed from the model's bounds
                // instead of the bounds set on this figure.
                if (VGUtils.isVirtualGroupFigure(getParent())) {
                    result = VGUtils
                            .createUpdatedScreenRectangle(AbstractFormFieldEditorPart.this.getModel().getBounds());
                } else {
                    result = super.getBounds();
                }
                return result;
            }

            @Override
            public void setBounds(Rectangle rect) {
                // Only passes the rectangle on; the override does not change how bounds are
                // stored.
                super.setBounds(rect);
            }
        };
        // Loads the component and sets bounds before any paint; the new figure has no parent yet,
        // so only its own bounds are set.
        refreshFigureImage(figureImage);
        return figureImage;
    }

    /**
     * Sizes an ARGB image from the part's bounds converted to model units and then to device
     * pixels, and draws the component into it from the top left.
     */
    private BufferedImage renderBufferredImage(RendererGraphics2DDevice device, Graphics g, Rectangle clipRect) {

        // Konvertierung in Twips
        Rectangle bounds = getBounds();
        // Converts the bounds rectangle in place, so width and height are in model units from here
        // on.
        DesignerXYLayoutPolicy.screenToModel(bounds);

        // Converts the model width and height into whole device pixels at the device's scale.
        int widthPx = device.twipsToDeviceXDifInt(bounds.width);
        int heightPx = device.twipsToDeviceYDifInt(bounds.height);

        // One pixel is added in each direction; an ARGB image starts fully transparent, so areas
        // the component leaves unpainted stay see-through.
        BufferedImage bufferedImage = new BufferedImage(widthPx + 1, heightPx + 1, BufferedImage.TYPE_INT_ARGB);

        // set the graphics to the device
        Graphics2D g2d = bufferedImage.createGraphics();
        // Connects the device to this image's graphics so drawTopLeft paints into the new image.
        device.setGraphics(g2d);
        // Forces anti-aliasing on the device for this render.
        device.setForceAntiAliasing(true);

        // The AWT graphics is disposed even when drawing throws; the image keeps what was drawn up
        // to that point.
        try {
            // Requires mComponent to be set, which refreshFigureImage does before the figure is
            // first shown.
            mComponent.drawTopLeft(device);
        } finally {
            g2d.dispose();
        }

        return bufferedImage;
    }

    /**
     * Objekte, die aktiviert sind, also blinken, sollen normalerweise
     * transparent dargestellt werden.
     *
     * @return ein boolean
     */
    protected boolean isTransparent() {
        // Returns false by default; subclasses can override it to report a transparent state.
        return false;
    }

    @Override
    protected void refreshFigureImage(ImageFigure figureImage) {

        // Disposing first makes the next paint render the newly fetched component instead of the
        // old image.
        disposeImages();

        // Holen der gerenderten Komponente
        mComponent = ((AbstractFormFieldObject) getModel()).getRenderedComponent();

        // Bounds setzen
        final Rectangle bounds = getBounds();

        // Bounds auf die Figure übertragen
        figureImage.setBounds(bounds);
        // A layout constraint is set only when the figure already has a parent, because the
        // constraint belongs to that parent.
        if (figureImage.getParent() != null) {
            figureImage.getParent().setConstraint(figureImage, bounds);
        }

        // Fasst alles neu
        figureImage.repaint();
    }

    /**
     * Frees the native SWT image; clearing the field makes the next paint render again and
     * prevents a second dispose.
     */
    protected void disposeImages() {
        if (mSwtImage != null) {
            mSwtImage.dispose();
        }
        mSwtImage = null;
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Frees the cached image when the part is deactivated; a later paint would render a new
        // one.
        disposeImages();
    }

    @Override
    public void activate() {
        // Adds nothing to the base activation.
        super.activate();
    }

    @Override
    protected void refreshVisualProperties() {
        // Every visual refresh fetches the component again and drops the cached image.
        refreshFigureImage((ImageFigure) getFigure());
    }

    @Override
    public void setSelected(final int i) {
        super.setSelected(i);
        // No zero point may exist, in which case only the selection state changes; setHidden(i !=
        // 2) keeps it visible only for the value 2.
        if (getZeroPoint() != null) {
            // the zero point is only shown for the primary selection
            getZeroPoint().setHidden(i != 2);
        }
    }

    /**
     * Looks for the first sibling zero-point part whose syntax element equals the model's
     * container syntax and keeps it; when none matches it returns null and searches again on the
     * next call.
     */
    private AbstractZeroPointEditorPart getZeroPoint() {
        if (mZeroPoint == null) {

            for (final Object child : getParent().getChildren()) {
                if (child instanceof FormFieldZeroPointEditorPart) {

                    final ISyntaxElement element = ((FormFieldZeroPointEditorPart) child).getModel()
                            .getElement();

                    final AbstractFormFieldObject model = (AbstractFormFieldObject) getModel();

                    // Null elements are skipped before equals is called.
                    if ((element != null) && (element.equals(model.getContainerSyntax()))) {

                        mZeroPoint = (FormFieldZeroPointEditorPart) child;
                        break;
                    }
                }
            }
        }

        return mZeroPoint;
    }

    /**
     * Setzt bestimmte Eigenschaften in IPropertyDescriptors, die veränderbar sind und
     * in der PropertyView aktiviert sein sollten.
     *
     * @param propertyDescriptors Die original descriptormap
     */
    protected void setupMutablePropertyDescriptors(IPropertyDescriptor[] propertyDescriptors) {
        // Only DataProviderNamePropertyDescriptor entries receive the edited file and the model's
        // syntax element; all other descriptors are left as they are.
        DesignerObject model = getModel();
        for (IPropertyDescriptor descriptor : propertyDescriptors) {
            if (descriptor instanceof DataProviderNamePropertyDescriptor) {
                final DataProviderNamePropertyDescriptor dppd = (DataProviderNamePropertyDescriptor) descriptor;
                dppd.setEditedFile(getEditedFile());
                dppd.setSyntaxElement(model.getElement());
            }
        }

    }

    /**
     * Picks the model value by comparing the id with each known property name; any id not handled
     * here goes to the base class.
     */
    @Override
    public Object getPropertyValue(Object id) {
        int index;
        Object value;

        AbstractFormFieldObject model = (AbstractFormFieldObject) getModel();

        if ("NAME_PROPERTY".equals(id)) {
            value = model.getName();
            // A missing name reads as an empty string instead of null.
            return value == null ? "" : value;
        } else if ("DESCRIPTION_PROPERTY".equals(id)) {
            value = model.getDescription();
            return value == null ? "" : value;
        } else if ("HIDDEN_PROPERTY".equals(id)) {
            value = model.getHidden();
            // Maps the three states to an index: null gives -1, true gives 0, false gives 1;
            // adding one returns 0, 1 or 2 (unset, true, false).
            index = (value == null) ? -1 : ((Boolean) value ? 0 : 1);
            return index + 1;
        } else if ("READ_ONLY_PROPERTY".equals(id)) {
            value = model.getReadonly();
            index = (value == null) ? -1 : ((Boolean) value ? 0 : 1);
            return index + 1;
        } else if ("PRINTABLE_PROPERTY".equals(id)) {
            value = model.getPrintable();
            index = (value == null) ? -1 : ((Boolean) value ? 0 : 1);
            return index + 1;
        } else if ("COLOR_PROPERTY".equals(id)) {
            return model.getColor();
        } else if ("BORDER_COLOR_PROPERTY".equals(id)) {
            return model.getBorderColor();
        } else if ("BACKGROUND_COLOR_PROPERTY".equals(id)) {
            return model.getBackgroundColor();
        } else if ("ON_BLUR_PROPERTY".equals(id)) {
            FormFieldEvent event = model.getOnBlur();
            // A missing event is shown as empty text; the value also carries the edited file, the
            // model and the property id.
            return new FormFieldEventValue(event == null ? "" : event.toString(),
                    getEditedFile(), model, (String) id);
        } else if ("ON_FOCUS_PROPERTY".equals(id)) {
            FormFieldEvent event = model.getOnFocus();
            return new FormFieldEventValue(event == null ? "" : event.toString(),
                    getEditedFile(), model, (String) id);
        } else if ("ON_FORMAT_PROPERTY".equals(id)) {
            FormFieldEvent event = model.getOnFormat();
            return new FormFieldEventValue(event == null ? "" : event.toString(),
                    getEditedFile(), model, (String) id);
        } else if ("ON_MODIFY_PROPERTY".equals(id)) {
            FormFieldEvent event = model.getOnModify();
            return new FormFieldEventValue(event == null ? "" : event.toString(),
                    getEditedFile(), model, (String) id);
        } else if ("ON_MOUSE_PRESSED_PROPERTY".equals(id)) {
            FormFieldEvent event = model.getOnMousePressed();
            return new FormFieldEventValue(event == null ? "" : event.toString(),
                    getEditedFile(), model, (String) id);
        } else if ("ON_MOUSE_RELEASED_PROPERTY".equals(id)) {
            FormFieldEvent event = model.getOnMouseReleased();
            return new FormFieldEventValue(event == null ? "" : event.toString(),
                    getEditedFile(), model, (String) id);
        } else if ("ON_CLICK_PROPERTY".equals(id)) {
            FormFieldEvent event = model.getOnClick();
            return new FormFieldEventValue(event == null ? "" : event.toString(),
                    getEditedFile(), model, (String) id);
        } else if ("ON_VALIDATE_PROPERTY".equals(id)) {
            FormFieldEvent event = model.getOnValidate();
            return new FormFieldEventValue(event == null ? "" : event.toString(),
                    getEditedFile(), model, (String) id);
        } else if ("EDITOR_VALUE_PROPERTY".equals(id)) {
            // Get active edited file
            IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
            // Each step guards against null, so editedFile ends up null when there is no active
            // page or editor.
            IEditorPart activeEditor = activePage == null ? null : activePage.getActiveEditor();
            // Null when the editor input cannot be adapted to a workspace file.
            IFile editedFile = activeEditor == null ? null : (IFile) activeEditor.getEditorInput().getAdapter(IFile.class);

            String text = model.getEditorValue();
            if (text != null) {
                // Replaces the two-character sequence backslash n with the platform line separator
                // for display.
                text = text.replace("\\n", Constants.getSystemLineSeparator());
            }

            return new AutoCompleteTextPropertyValue(text == null ? "" : text, model.getElement(), editedFile);
        } else if ("APPLY_CHANGES_PROPERTY".equals(id)) {
            ApplyChangesOption applyChanges = model.getApplyChanges();
            // An unset option reads as 0; a set option reads as its ordinal, so the first option
            // also reads as 0.
            return applyChanges == null ? Integer.valueOf(0) : applyChanges.ordinal();
        } else if ("REQUIRED_PROPERTY".equals(id)) {
            value = model.getRequired();
            index = (value == null) ? -1 : ((Boolean) value ? 0 : 1);
            return index + 1;
        }

        // Ids not handled above fall through to the base class.
        return super.getPropertyValue(id);
    }

    /**
     * Same lookup as the EDITOR_VALUE_PROPERTY branch: the file behind the active editor, or null.
     */
    private IFile getEditedFile() {
        IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
        IEditorPart activeEditor = activePage == null ? null : activePage.getActiveEditor();
        IFile editedFile = activeEditor == null ? null : (IFile) activeEditor.getEditorInput().getAdapter(IFile.class);
        return editedFile;
    }

    @Override
    public void setPropertyValue(Object id, Object val) {

        AbstractFormFieldObject model = (AbstractFormFieldObject) getModel();

        FormFieldCommonPropertiesCommand command;

        // For each listed id, the raw value goes unchanged into a new command that is executed at
        // once.
        if ("SIZE_PROPERTY".equals(id)
                || "NAME_PROPERTY".equals(id)
                || "DESCRIPTION_PROPERTY".equals(id)
                || "HIDDEN_PROPERTY".equals(id)
                || "READ_ONLY_PROPERTY".equals(id)
                || "PRINTABLE_PROPERTY".equals(id)
                || "REQUIRED_PROPERTY".equals(id)
                || "COLOR_PROPERTY".equals(id)
                || "BORDER_COLOR_PROPERTY".equals(id)
                || "BACKGROUND_COLOR_PROPERTY".equals(id)
                || "ON_BLUR_PROPERTY".equals(id)
                || "ON_FOCUS_PROPERTY".equals(id)
                || "ON_FORMAT_PROPERTY".equals(id)
                || "ON_MODIFY_PROPERTY".equals(id)
                || "ON_MOUSE_PRESSED_PROPERTY".equals(id)
                || "ON_MOUSE_RELEASED_PROPERTY".equals(id)
                || "ON_CLICK_PROPERTY".equals(id)
                || "ON_VALIDATE_PROPERTY".equals(id)
        ) {
            command = new FormFieldCommonPropertiesCommand(model, val, id);
            command.execute();
        } else if ("EDITOR_VALUE_PROPERTY".equals(id)) {
            // A null value clears the editor value to an empty string.
            String text = "";
            if (val != null) {
                text = ((AutoCompleteTextPropertyValue) val).getText();
            }

            command = new FormFieldCommonPropertiesCommand(model, text, id);
            command.execute();
        } else if ("APPLY_CHANGES_PROPERTY".equals(id)) {
            // A null value leaves the option unchanged; an index outside the constant range, for
            // example -1, falls back to the first option.
            if (val != null) {
                int idx = (Integer) val;
                ApplyChangesOption[] values = ApplyChangesOption.values();
                if (idx < 0 || idx >= values.length) {
                    idx = 0;
                }
                command = new FormFieldCommonPropertiesCommand(model, values[idx], id);
                command.execute();
            }
        }
        // Runs for every id, after any model command above.
        super.setPropertyValue(id, val);

        // Fire all property changes coming from the model's attributes.
        model.firePropertyChange();

        // manually refresh the view
        model.fireSetBounds();
    }

    @Override
    protected Object propertyToEditor(Object propertyId, Object value) {
        // The map is filled once from getPropertyDescriptors and then reused; when two descriptors
        // share an id, the later one wins.
        if (mDescriptors == null) {
            mDescriptors = new HashMap<>();

            // register all property descriptors by their property id
            IPropertyDescriptor[] descriptors = getPropertyDescriptors();
            for (IPropertyDescriptor descriptor : descriptors) {
                mDescriptors.put(descriptor.getId(), descriptor);
            }
        }

        IPropertyDescriptor descriptor = mDescriptors.get(propertyId);
        // Only descriptors that implement IPropertyValueConverter convert the value; otherwise it
        // is returned as given.
        if (descriptor instanceof IPropertyValueConverter) {
            return ((IPropertyValueConverter) descriptor).propertyToEditor(null, value);
        }
        // no converter found
        return value;
    }

    @Override
    protected Object editorToProperty(Object propertyId, Object value) {
        // Same lazy map as propertyToEditor, so whichever method runs first builds it for both.
        if (mDescriptors == null) {
            mDescriptors = new HashMap<>();

            // register all property descriptors by their property id
            IPropertyDescriptor[] descriptors = getPropertyDescriptors();
            for (IPropertyDescriptor descriptor : descriptors) {
                mDescriptors.put(descriptor.getId(), descriptor);
            }
        }

        IPropertyDescriptor descriptor = mDescriptors.get(propertyId);
        // Converts in the reverse direction with the same descriptor; values with no converter
        // pass through unchanged.
        if (descriptor instanceof IPropertyValueConverter) {
            return ((IPropertyValueConverter) descriptor).editorToProperty(null, value);
        }
        // no converter found
        return value;
    }

}
