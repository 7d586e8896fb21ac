package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.figures.ITransparentFigure;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetBoundsCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetPaintAttributesCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Base class for forms elements displayed on the designer surface.
 * 
 * <p>Simple objects have properties to be displayed in the properties view.
 * These properties are described by {@link PropertySourceDescriptors}, active values are determined by the model.
 */
public abstract class SimpleObjectEditorPart extends DesignerEditorPart
    implements IPropertySource {

    /**
     * Alpha setting when displayed dimmed.
     */
    public final static int TRANSPARENCY = 64;

    /**
     * initialized by {@link setModelRequestListener} and used to fire model requests. 
     */
    private FormsDesignerGraphicalEditor.IModelRequestListener mModelRequestListener;

    /**
     * Create editor part.
     */
    public SimpleObjectEditorPart(SimpleObject model) {
        super(model);
    }

    protected void createEditPoliciesModifying() {
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new DesignerObjectEditPolicy());
    }

    protected void createEditPoliciesGlobal() {
    }

    /**
     * Bounds of 10 x 20 become a layout constraint of 11 x 21; the extra unit is added only to the
     * constraint and not to the position.
     */
    protected void refreshBounds() {
        // Set constraint for GraphicEditPart compatibility
        Rectangle bounds = getBounds();
        bounds.width++;
        bounds.height++;

        ((GraphicalEditPart)getParent()).setLayoutConstraint(this, getFigure(), bounds);
    }

    void refreshPosition() {
        refreshBounds();
    }

    protected void refreshVisualProperties() {
        IFigure fig = getFigure();
        fig.setOpaque(true);

        SimpleObject model = (SimpleObject)getModel();
        PaintAttributes pa = model.getPaintAttributes();

        FillAttributes fillAttributes = pa.getFillAttributes();
        FigureHelper.setFillAttributes(fig, fillAttributes);
        FigureHelper.setLineAttributes(fig, pa.getLineAttributes());

        // fill style indicates transparent
        if (fig instanceof ITransparentFigure)
            ((ITransparentFigure)fig).setTransparent(
                fillAttributes != null && BrushStyle.BS_CLEAR.equals(fillAttributes.getFillStyle()));
    }

    /**
     * @see org.eclipse.ui.views.properties.IPropertySource#getEditableValue()
     */
    public Object getEditableValue() {
        return null;
    }

    /**
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyDescriptors()
     */
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return getPropertySourceDescriptors().getPropertyDescriptors();
    }

    /**
     * Get descriptors of properties visible for elements drawn on the designer surface.
     * 
     * <p>Default implementation: {@link PropertySourceDescriptors.FillShape#INSTANCE}.
     */
    protected PropertySourceDescriptors getPropertySourceDescriptors() {
        return PropertySourceDescriptors.FillShape.INSTANCE;
    }

    /**
     * Convert a value to editable state.
     * @param value value as determined from model
     * @return value after conversion
     */
    protected Object propertyToEditor(Object id, Object value) {
        // Only descriptors that implement IPropertyValueConverter change the value; any other
        // value is returned unchanged.
        IPropertyDescriptor descriptor = getPropertySourceDescriptors().getPropertyDescriptor(id);
        if (descriptor instanceof IPropertyValueConverter) {
            ISyntaxElement element = getModel().getElement();

            value = ((IPropertyValueConverter)descriptor).propertyToEditor(element, value);
        }

        return value;
    }

    /**
     * Convert an edited value to the final value.
     * @param value value as displayed by a property editor
     * @return model value (or original value, no convertion done)
     */
    protected Object editorToProperty(Object id, Object value) {
        // Mirrors propertyToEditor: without a converting descriptor the edited value is stored as
        // is.
        IPropertyDescriptor descriptor = getPropertySourceDescriptors().getPropertyDescriptor(id);
        if (descriptor instanceof IPropertyValueConverter)
            value = ((IPropertyValueConverter)descriptor).editorToProperty(getModel().getElement(), value);

        return value;
    }

    /**
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(Object)
     */
    public Object getPropertyValue(Object id) {
        SimpleObject model = (SimpleObject)getModel();

        // Positions and sizes are handed out in internal units; the property editor converts them
        // for display.
        if ("X_POS_PROPERTY".equals(id))
            return new UnitValue(model.getBounds().x, UnitValue.INTERNAL);

        if ("Y_POS_PROPERTY".equals(id) == true)
            return new UnitValue(model.getBounds().y, UnitValue.INTERNAL);

        if ("WIDTH_PROPERTY".equals(id) == true)
            return new UnitValue(model.getBounds().width, UnitValue.INTERNAL);

        if ("HEIGHT_PROPERTY".equals(id) == true)
            return new UnitValue(model.getBounds().height, UnitValue.INTERNAL);

        if ("FOREGROUND_COLOR_PROPERTY".equals(id) == true)
            return model.getPaintAttributes().getLineAttributes().getLineColor();

        if ("BACKGROUND_COLOR_PROPERTY".equals(id) == true)
            return model.getPaintAttributes().getFillAttributes().getFillColor();

        if ("LINE_WIDTH_PROPERTY".equals(id) == true) {
            LineWidth lineWidth = model.getPaintAttributes().getLineAttributes().getLineWidth();
            return new UnitValue(lineWidth.getLineWidth(), UnitValue.INTERNAL);
        }

        if ("LINE_STYLE_PROPERTY".equals(id) == true) {
            PenStyle style = model.getPaintAttributes().getLineAttributes().getLineStyle();
            // Must stay in step with the ++pen in setPropertyValue. For a stroked-only shape, a
            // style at array index 2 shows as editor index 1.
            for (int i = 0; i < PropertySourceDescriptors.LINE_STYLE_PROPERTY_VALUES.length; i++) {
                if (PropertySourceDescriptors.LINE_STYLE_PROPERTY_VALUES[i].equals(style)) {
                    // index is shifted by one for shapes that are not filled
                    if (isFilledShape() == false)
                        return i-1;

                    return i;
                }
            }

            // value not found, use first value to prevent invalid values
            return 0;
        }

        if ("LINE_END_PROPERTY".equals(id) == true) {
            LineEnd style = model.getPaintAttributes().getLineAttributes().getLineEnd();
            for (int i = 0; i < PropertySourceDescriptors.LINE_END_PROPERTY_VALUES.length; i++) {
                if (PropertySourceDescriptors.LINE_END_PROPERTY_VALUES[i].equals(style)) {
                    return i;
                }
            }

            // value not found, use first value to prevent invalid values
            return 0;
        }

        if ("LINE_JOIN_PROPERTY".equals(id) == true) {
            LineJoin style = model.getPaintAttributes().getLineAttributes().getLineJoin();
            for (int i = 0; i < PropertySourceDescriptors.LINE_JOIN_PROPERTY_VALUES.length; i++) {
                if (PropertySourceDescriptors.LINE_JOIN_PROPERTY_VALUES[i].equals(style)) {
                    return i;
                }
            }

            // value not found, use first value to prevent invalid values
            return 0;
        }

        if ("FILL_STYLE_PROPERTY".equals(id) == true) {
            BrushStyle style = model.getPaintAttributes().getFillAttributes().getFillStyle();
            for (int i = 0; i < PropertySourceDescriptors.FILL_STYLE_PROPERTY_VALUES.length; i++) {
                if (PropertySourceDescriptors.FILL_STYLE_PROPERTY_VALUES[i].equals(style)) {
                    return i;
                }
            }

            // value not found, use first value to prevent invalid values
            return 0;
        }

        return null;
    }

    /**
     * @see org.eclipse.ui.views.properties.IPropertySource#isPropertySet(Object)
     */
    public boolean isPropertySet(Object id) {
        // Only the four bounds properties report as set; every other property is treated as not
        // set.
        if ("X_POS_PROPERTY".equals(id) == true)
            return true;

        if ("Y_POS_PROPERTY".equals(id) == true)
            return true;

        if ("WIDTH_PROPERTY".equals(id) == true)
            return true;

        if ("HEIGHT_PROPERTY".equals(id) == true)
            return true;

        return false;
    }

    /**
     * @see org.eclipse.ui.views.properties.IPropertySource#resetPropertyValue(Object)
     */
    public void resetPropertyValue(Object id) {}

    /**
     * Apply a changed bounds property value by creating and executing an appropriate command.
     * @param moveAmount moves the object  by this amount
     * @param resizeAmount resizes the object by this amount
     */
    protected void applyBoundsPropertyChange(Point moveAmount, Dimension resizeAmount) {
        SetBoundsCommand cmd = new SetBoundsCommand(getModel(), moveAmount, resizeAmount);
        cmd.execute();
    }

    /**
     * Apply changed paint attributes by creating and executing a {@link SetPaintAttributesCommand}.
     * @param lineEnd replaces end cap property, null for no change
     */
    protected void applyLineEndChange(LineEnd lineEnd) {
        SimpleObject model = (SimpleObject)getModel();
        PaintAttributes oldPaintAttributes = model.getPaintAttributes();
        // In this six-argument getModified, null keeps the current value, so only the line end is
        // replaced here.
        PaintAttributes newPaintAttributes = oldPaintAttributes
            .getModified(
                null,
                null,
                null,
                null,
                lineEnd,
                null
            );

        // All paint attribute commands share the same caption key.
        SetPaintAttributesCommand cmd = new SetPaintAttributesCommand(
            Messages.getString("SimpleObjectEditorPart.SET_FILL_CAPTION"),
            model,
            newPaintAttributes);

        cmd.execute();
    }

    /**
     * Apply changed paint attributes by creating and executing a {@link SetPaintAttributesCommand}.
     * @param lineJoin replaces line join property, null for no change
     */
    protected void applyLineJoinChange(LineJoin lineJoin) {
        SimpleObject model = (SimpleObject)getModel();
        PaintAttributes oldPaintAttributes = model.getPaintAttributes();
        // Only the line join is replaced; the null arguments keep the other line attributes.
        PaintAttributes newPaintAttributes = oldPaintAttributes
            .getModified(
                null,
                null,
                null,
                null,
                null,
                lineJoin
            );

        SetPaintAttributesCommand cmd = new SetPaintAttributesCommand(
            Messages.getString("SimpleObjectEditorPart.SET_FILL_CAPTION"),
            model,
            newPaintAttributes);

        cmd.execute();
    }

    /**
     * Apply changed paint attributes by creating and executing a {@link SetPaintAttributesCommand}.
     * @param color replaces coler of fill/line attributes, null for no change
     * @param fillStyle replaces fill style property, null for no change
     * @param lineWidth replaces line width property, null for no change
     * @param applyToFill true: apply color and fill style to fill attributes,
     *                    otherwise: apply color and line width to line attributes.
     */
    protected void applyPaintAttributesChange(
        Color color, BrushStyle fillStyle, LineWidth lineWidth, boolean applyToFill) {
        
        SimpleObject model = (SimpleObject)getModel();
        PaintAttributes oldPaintAttributes = model.getPaintAttributes();
        PaintAttributes newPaintAttributes;

        // Fill changes keep the current APV flag and ignore lineWidth. Line changes keep style,
        // visibility, end and join, and ignore fillStyle.
        if (applyToFill == true) {
            FillAttributes oldFillAttributes = oldPaintAttributes.getFillAttributes();
            newPaintAttributes = oldPaintAttributes
                .getModified(
                    fillStyle,
                    color,
                    oldFillAttributes.isVisible()
                );

        } else {
            LineAttributes oldLineAttributes = oldPaintAttributes.getLineAttributes();
            newPaintAttributes = oldPaintAttributes
                .getModified(
                    lineWidth,
                    oldLineAttributes.getLineStyle(),
                    color,
                    oldLineAttributes.isVisible(),
                    oldLineAttributes.getLineEnd(),
                    oldLineAttributes.getLineJoin()
                );
        }

        SetPaintAttributesCommand cmd = new SetPaintAttributesCommand(
            Messages.getString("SimpleObjectEditorPart.SET_FILL_CAPTION"),
            model,
            newPaintAttributes);

        cmd.execute();
    }

    /**
     * Apply changed paint attributes by creating and executing a {@link SetPaintAttributesCommand}.
     * @param lineStyle replaces line style property, null for no change
     */
   protected void applyLineStyleChange(PenStyle lineStyle) {
        SimpleObject model = (SimpleObject)getModel();
        PaintAttributes oldPaintAttributes = model.getPaintAttributes();
        // Only the line style is replaced; the null arguments keep the other line attributes.
        PaintAttributes newPaintAttributes = oldPaintAttributes
            .getModified(
                null,
                lineStyle,
                null,
                null,
                null,
                null
            );

        SetPaintAttributesCommand cmd = new SetPaintAttributesCommand(
            Messages.getString("SimpleObjectEditorPart.SET_FILL_CAPTION"),
            model,
            newPaintAttributes);

        cmd.execute();
    }

    /**
     * @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(Object, Object)
     */
    public void setPropertyValue(Object id, Object value) {
        if (("X_POS_PROPERTY".equals(id) == true)
            || ("Y_POS_PROPERTY".equals(id) == true)
            || ("WIDTH_PROPERTY".equals(id) == true)
            || ("HEIGHT_PROPERTY".equals(id) == true)) {

            // The value is converted to internal units and truncated toward zero by the int cast,
            // so 12.7 becomes 12.
            int units = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);

            // The absolute value is turned into a move or resize delta by the overload below.
            applyBoundsPropertyChange(id, units);
            
        } else if ("BACKGROUND_COLOR_PROPERTY".equals(id) == true) {
            Color color = (Color)value;
            applyPaintAttributesChange(color, null, null, true);
            
        } else if ("FOREGROUND_COLOR_PROPERTY".equals(id) == true) {
            Color color = (Color)value;
            applyPaintAttributesChange(color, null, null, false);
            
        } else if ("LINE_WIDTH_PROPERTY".equals(id) == true) {
            // The width goes through a centimetre string with three decimals, so precision below
            // 0.001 cm is dropped.
            LineWidth lineWidth = Constants.mgrafStringToLineWidth(
                ((UnitValue)value).toString(UnitValue.CM, 3), 0);
            applyPaintAttributesChange(null, null, lineWidth, false);
            
        } else if ("LINE_STYLE_PROPERTY".equals(id) == true) {
            int pen = ((Integer)value).intValue();

            // index is shifted by one for shapes that are not filled
            if (isFilledShape() == false)
                ++pen;

            applyLineStyleChange(PropertySourceDescriptors.LINE_STYLE_PROPERTY_VALUES[pen]);

        } else if ("FILL_STYLE_PROPERTY".equals(id) == true) {
            BrushStyle fillStyle;
            int idx = ((Integer)value).intValue();
            // An index outside the array falls back to the first fill style.
            if (idx < 0 || idx >= PropertySourceDescriptors.FILL_STYLE_PROPERTY_VALUES.length)
                idx = 0;

            fillStyle = PropertySourceDescriptors.FILL_STYLE_PROPERTY_VALUES[idx];

            applyPaintAttributesChange(null, fillStyle, null, true);

        } else if ("LINE_END_PROPERTY".equals(id) == true) {
            int pen = ((Integer)value).intValue();
            applyLineEndChange(PropertySourceDescriptors.LINE_END_PROPERTY_VALUES[pen]);
            // The figure is refreshed right after line end and line join changes.
            refreshVisualProperties();
            
        } else if ("LINE_JOIN_PROPERTY".equals(id) == true) {
            int pen = ((Integer)value).intValue();
            applyLineJoinChange(PropertySourceDescriptors.LINE_JOIN_PROPERTY_VALUES[pen]);
            refreshVisualProperties();
        }
    }

    /**
     * Determines whether vector graphic shape is filled (true) or only stroked (line, polygon chain).
     * <p>If false, the line style index is shifted by one.
     * @return default implementation returns true
     */
    boolean isFilledShape() {
        return true;
    }

    /**
     * Turns an absolute value into a delta. For x = 100 and a new value of 150, the object moves
     * by (50, 0). For width 200 and a new value of 180, it resizes by (-20, 0). Any other id
     * changes nothing.
     */
    void applyBoundsPropertyChange(Object id, int units) {
        Rectangle bnds = getModel().getBounds();

        if ("X_POS_PROPERTY".equals(id) == true) {
            applyBoundsPropertyChange(
                new Point(units - bnds.x, 0),
                new Dimension(0, 0));
            
        } else if ("Y_POS_PROPERTY".equals(id) == true) {
            applyBoundsPropertyChange(
                new Point(0, units - bnds.y),
                new Dimension(0, 0));
            
        } else if ("WIDTH_PROPERTY".equals(id) == true) {
            applyBoundsPropertyChange(
                new Point(0, 0),
                new Dimension(units - bnds.width, 0));
            
        } else if ("HEIGHT_PROPERTY".equals(id) == true) {
            applyBoundsPropertyChange(
                new Point(0, 0),
                new Dimension(0, units - bnds.height));
        }
    }

    /**
     * @see org.eclipse.gef.EditPart#getDragTracker(Request)
     */
    public DragTracker getDragTracker(Request request) {

        EditPart parent = getParent();
        
        // group: drag the parent instead of single children
        if (parent instanceof GroupEditorPart
            || parent instanceof VirtualGroupEditorPart)
            return new DragEditPartsTracker(parent);

        DragTracker result = super.getDragTracker(request);
        
        return result;
    }

    /**
     * Return root container model (refers to document containing this element).
     * @return may be null
     */
    private DesignerObjectRoot getDesignerObjectRoot() {
        RootEditPart root = getRoot();
        if (root == null)
            return null;

        // The document root is only found when the root's first child is a
        // DesignerContentEditorPart; any other layout yields null.
        List children = root.getChildren();
        if (children != null && children.size() > 0
            && children.get(0) instanceof DesignerContentEditorPart) {
            
            return (DesignerObjectRoot)((DesignerContentEditorPart)children.get(0)).getModel();
        }

        return null;
    }

    /**
     * Set current {@link GrfVectorGraphicSyntax} in document root to this element's fixed size vector graphic.
     */
    public void switchCurrentVectorGraphicsRoot() {
        if ((getModel() instanceof IVectorGraphicChild) == false)
            return;
        
        GrfVectorGraphicSyntax vectorGraphicSyntax = ((IVectorGraphicChild)getModel()).getParentVectorGraphicSyntax();
        // Only a fixed-size vector graphic becomes the current root; otherwise the current root
        // stays as it was.
        if (vectorGraphicSyntax != null && vectorGraphicSyntax.isFixedSize()) {
            
            DesignerObjectRoot root = getDesignerObjectRoot();
            if (root != null)
                root.setCurrentVectorGraphicsRoot(vectorGraphicSyntax);
        }
    }

    /**
     * Set current {@link FormFieldContainerSyntax} in document root to this element's container.
     */
    public void switchCurrentFormFieldContainer() {
        if ((getModel() instanceof AbstractFormFieldObject) == false)
            return;
        
        FormFieldContainerSyntax fieldContainerSyntax = ((AbstractFormFieldObject)getModel()).getContainerSyntax();

        DesignerObjectRoot root = getDesignerObjectRoot();
        if (root != null)
            root.setCurrentFormFieldContainer(fieldContainerSyntax);
    }

    /**
     * Initialize listener used for model requests.
     * @param listener may be null
     */
    public void setModelRequestListener(FormsDesignerGraphicalEditor.IModelRequestListener listener) {
        mModelRequestListener = listener;
    }

    /**
     * Fire handleRecreateModelRequest event on listener set by {@link setModelRequestListener}.
     * @param selectedElements elements that will be selected in recreated model
     */
    public void fireRecreateModelRequest(ISyntaxElement[] selectedElements) {
        // Without a listener the request is dropped silently.
        if (mModelRequestListener != null)
            mModelRequestListener.handleRecreateModelRequest(selectedElements, null);
    }

    /**
     * Overriden to handle "open" request.
     * @see org.eclipse.gef.editparts.AbstractEditPart#performRequest(org.eclipse.gef.Request)
     */
    public void performRequest(Request req) {
        // An "open" request is never passed to the superclass; without a listener it does nothing.
        if ("open".equals(req.getType()) == true) {
            if (mModelRequestListener != null)
               mModelRequestListener.handleLocateElementRequest(getModel().getElement());

        } else {
           super.performRequest(req);
        }
    }

    @Override
    public void setSelected(int value) {
        // The superclass runs first so that this part's own new selection state is already visible
        // to getSelectedElements.
        super.setSelected(value);

        // A part without a parent is not reported to the listener.
        if (mModelRequestListener != null && getParent() != null) {
            ISyntaxElement[] se = getSelectedElements();
            getViewer().getSelectedEditParts();

            mModelRequestListener.handleSelectElementsRequest(se);
        }
    }

    /**
     * Return currently selected elements on designer.
     * @return an array of the current selection
     */
    private ISyntaxElement[] getSelectedElements() {

        List selected = getViewer().getSelectedEditParts();

        ArrayList<ISyntaxElement> syntaxelements = new ArrayList<ISyntaxElement>();

        Iterator<Object> it = selected.iterator();
        while (it.hasNext()) {
            Object obj = it.next();

            // Only parts of this type that are actually selected contribute. An empty selection
            // yields an empty array.
            if (obj instanceof SimpleObjectEditorPart &&
                ((SimpleObjectEditorPart)obj).getSelected() != SELECTED_NONE) {

                syntaxelements.add(((SimpleObjectEditorPart)obj).getModel().getElement());
            }
        }
        return (ISyntaxElement[]) syntaxelements.toArray(new ISyntaxElement[syntaxelements.size()]);
    }

    /**
     * Return current state of "is this element active".
     * <p>Active means: the page's active element is this element or its vector graphic or form field container.
     */
    public boolean isActiveElement() {
        DesignerObjectRoot root = getDesignerObjectRoot();
        FormsDesignerPageInfo pageInfo = getPageInfo();
        if (root == null || pageInfo == null)
            return false;
        
        ISyntaxElement element = getModel().getElement();
        
        // if inside a vector graphic or form field container: use it as element
        ISyntaxElement parent = root.getParentSyntax(element, true);
        if (parent instanceof GrfVectorGraphicSyntax
         || parent instanceof FormFieldContainerSyntax)
            element = parent;

        // compare against active element
        if (pageInfo.getActiveElement() != null)
            return pageInfo.getActiveElement().equals(element);

        // no active element 
        return false;
    }

    /**
     * Returns current state of "show inactive elements dimmed".
     * @return page info property value
     */
    public boolean showInactiveDimmed() {
        FormsDesignerPageInfo pageInfo = getPageInfo();
        if (pageInfo != null)
            return pageInfo.isInactiveDimmed();

        return false;
    }

    /**
     * Get page info of the document containing this element.
     * @return may be null
     */
    protected FormsDesignerPageInfo getPageInfo() {
        DesignerObjectRoot root = getDesignerObjectRoot();
        return root == null ? null : root.getPageInfo();
    }

    /**
     * If this element must be displayed dimmed, setup transparency.
     * @return old transparency value (to be restored)
     */
    protected int setTransparency(Graphics graphics) {
        int oldAlpha = graphics.getAlpha();
        // Inactive elements are drawn at alpha 64 of the 0 to 255 range when dimming is on. Each
        // call must be paired with restoreTransparency using the returned value.
        if (showInactiveDimmed() == true
        && isActiveElement() == false)
            graphics.setAlpha(SimpleObjectEditorPart.TRANSPARENCY);
        
        return oldAlpha;
    }

    /**
     * Restore transparency.
     * @param oldAlpha value returned by {@link setTransparency}
     */
    protected void restoreTransparency(Graphics graphics, int oldAlpha) {
           graphics.setAlpha(oldAlpha);
    }
}
