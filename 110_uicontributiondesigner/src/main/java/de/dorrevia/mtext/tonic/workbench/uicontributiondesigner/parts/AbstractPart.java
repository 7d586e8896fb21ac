/*
 * Base GEF edit part for designer elements that also acts as the Eclipse property source for its
 * model. Property descriptors are built from the model's property list through per-property
 * factories. Display names are looked up per model class first, then under a common key, and
 * finally fall back to the raw property name. Edits go through an EditContributionPropertyAction
 * instead of being written to the model directly. Selection changes are passed to an optional
 * model request listener. A static initializer registers two font sizes in the JFace font registry
 * and caches their line heights for use in layout.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.EditContributionPropertyAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.IModelRequestListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property.PropertySourceFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.handles.ResizableHandleKit;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public abstract class AbstractPart extends AbstractGraphicalEditPart implements IPropertySource {
    /**
     * Category label for property sheet entries, and the value getCategory returns unless a
     * subclass overrides it.
     */
    static final String CATEGORY_COMMON = Messages
            .getString("AbstractPartPropertySource.CATEGORY_COMMON");

    /**
     * Alternative category label that subclasses can return from getCategory, for example for
     * input-area restriction properties.
     */
    static final String CATEGORY_INPUT_AREA_RESTRICTING = Messages
            .getString("AbstractPartPropertySource.CATEGORY_INPUT_AREA_RESTRICTING");

    /**
     * Marker that checkLocalizedValue strips from the front of a localized string before the text
     * is shown.
     */
    private static final String TRANSLATE_PREFIX = "TRANSLATE:";

    /**
     * Font registry key, registered in the static block as the platform default font at height 10.
     */
    static final String DEFAULT_FONT = "AbstractPart.Font";
    /**
     * Pixel line height of the DEFAULT_FONT font, measured once when the class loads.
     */
    static final int DEFAULT_FONT_LINE_HEIGHT;
    static final String DEFAULT_FONT_SMALLER = "AbstractPart.Font.DefaultSmaller";
    static final int DEFAULT_SMALLER_FONT_LINE_HEIGHT;

    static final int OFFSET_X = 5;
    static final int OFFSET_Y = 5;
    static final int VERTICAL_SPACING = 5;
    static final int CHILD_X_OFFSET = 7;
    static final int HINT_LEFT_OFFSET = 15;
    static final int TEXTFIELD_CELL_OFFSET = 3;
    static final int FIELD_WIDTH = 300;
    static final int BUTTON_ADD_SIZE = 16;
    static final int BUTTON_ADD_OVERLAP = 8;
    static final int LINE_WIDTH = 3;

    /**
     * Set through setEditor; getProject and the drag tracker both depend on it being set.
     */
    private UIContributionEditor mEditor;

    /**
     * Stays null until setModelRequestListener is called; setSelected then skips notification,
     * while canBeEdited requires it to be set.
     */
    IModelRequestListener mModelRequestListener;

    static {
        FontRegistry fontRegistry = JFaceResources.getFontRegistry();
        FontDescriptor defaultFontDescriptor = FontDescriptor
                .createFrom(fontRegistry.get(JFaceResources.DEFAULT_FONT));
        // FontDescriptor.setHeight returns a new descriptor, so the result must be reassigned or
        // the height change is lost.
        defaultFontDescriptor = defaultFontDescriptor.setHeight(10);
        fontRegistry.put(DEFAULT_FONT, defaultFontDescriptor.getFontData());
        DEFAULT_FONT_LINE_HEIGHT = FigureUtilities
                .getFontMetrics(JFaceResources.getFontRegistry().get(DEFAULT_FONT))
                .getHeight();

        // Starts from the already resized descriptor, so the smaller font keeps the same face and
        // changes only its height, to 8.
        FontDescriptor defaultFontGuideHintDescriptor = defaultFontDescriptor;
        defaultFontGuideHintDescriptor = defaultFontGuideHintDescriptor.setHeight(8);
        fontRegistry.put(DEFAULT_FONT_SMALLER, defaultFontGuideHintDescriptor.getFontData());
        FontMetrics fm = FigureUtilities.getFontMetrics(
                JFaceResources.getFontRegistry().get(AbstractPart.DEFAULT_FONT_SMALLER));
        DEFAULT_SMALLER_FONT_LINE_HEIGHT = fm.getHeight();
    }

    public boolean canDelete() {
        return true;
    }

    @Override
    public void refreshVisuals() {
        // Only repaints the figure; bounds and layout constraints are not recomputed here.
        getFigure().repaint();
    }

    @Override
    public BasicModel getModel() {
        // Every model attached to these parts must be a BasicModel; any other type fails here with
        // a ClassCastException.
        return (BasicModel) super.getModel();
    }

    public UIContributionEditor getEditor() {
        return mEditor;
    }

    public void setEditor(UIContributionEditor editor) {
        mEditor = editor;
    }

    protected RootModel getRootModel() {
        return (RootModel) getModel().getRoot();
    }

    protected String getLocalizableValue(Localizable property) {
        // A missing Localizable becomes an empty string, so callers can test isEmpty without a
        // null check.
        return property == null ? "" : property.getValue();
    }

    /**
     * Requires setEditor to have been called first; returns null when the editor has no current
     * file.
     */
    IProject getProject() {
        UIContributionEditor editor = getEditor();
        IFile currentFile = editor.getCurrentFile();
        return currentFile == null ? null : currentFile.getProject();
    }

    //// IPropertySource interface

    @SuppressWarnings("unchecked")
    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        Property[] propertyNames = getModel().getPropertyNames();
        // Sized for every property, then trimmed, because properties without a factory are
        // skipped; for example, 5 properties of which 2 lack a factory give a 3-element result.
        IPropertyDescriptor[] descriptors = new IPropertyDescriptor[propertyNames.length];
        int dscCounter = 0;
        for (int i = 0; i < propertyNames.length; i++) {
            Property prop = propertyNames[i];
            IPropertyDescriptorFactory factory = PropertySourceFactories.getFactory(prop);
            if (factory != null) {
                // Hook that lets subclasses configure a factory, such as filling combo items,
                // before it builds the descriptor.
                initFactory(factory, prop);

                // strip the package from the model class name
                String modelClass = getModel().getClass().getName();
                // When the class has no package, lastIndexOf returns -1 and substring(0) keeps the
                // whole name.
                int idx = modelClass.lastIndexOf('.');
                modelClass = modelClass.substring(idx + 1);

                // first try specific model name
                String displayName = Messages.getString(modelClass + ".Property." + prop.getName());
                // A result that starts with the class name is treated as a missing key, so the
                // common key is tried instead.
                if (displayName.startsWith(modelClass)) {
                    // now try common name
                    displayName = Messages.getString("Property." + prop.getName());
                }
                // If the common lookup is also missing or empty, the raw property name is shown;
                // for model class FooModel and property hint, the keys tried are
                // FooModel.Property.hint, then Property.hint, then the text hint itself.
                displayName = checkLocalizedValue("Property.", displayName, prop.getName());
                IPropertyDescriptor descriptor = factory.createPropertyDescriptor(getModel(), prop,
                        displayName);
                descriptors[dscCounter] = descriptor;
                // Only PropertyDescriptor supports categories; other descriptor types stay
                // uncategorized.
                if (descriptor instanceof PropertyDescriptor) {
                    ((PropertyDescriptor) descriptor).setCategory(getCategory(prop));
                }
                dscCounter++;
            }
        }
        return Arrays.copyOf(descriptors, dscCounter);
    }

    protected void initFactory(IPropertyDescriptorFactory factory, Property prop) {
    }

    /**
     * An empty value, or one starting with notFoundPrefix, is replaced by defaultValue; otherwise
     * a leading TRANSLATE: marker is removed and the rest is trimmed, so "TRANSLATE: Title "
     * becomes "Title".
     */
    private String checkLocalizedValue(String notFoundPrefix, String value, String defaultValue) {
        if (!value.startsWith(notFoundPrefix) && value.length() != 0) {
            if (value.startsWith(TRANSLATE_PREFIX)) {
                value = value.substring(TRANSLATE_PREFIX.length()).trim();
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    @Override
    public Object getPropertyValue(Object id) {
        Object property = getModel().get((Property) id);
        // A property with no value is shown as an empty string instead of null.
        return property == null ? "" : property;
    }

    @Override
    public boolean isPropertySet(Object id) {
        // Ids that are not Property instances always count as unset.
        if (id instanceof Property) {
            if (getModel().get((Property) id) != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void resetPropertyValue(Object id) {
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
        // All edits run through this action synchronously; subclasses adjust the model before
        // calling this method.
        EditContributionPropertyAction action = new EditContributionPropertyAction(this, id, value);
        action.run();
    }

    @Override
    public Object getEditableValue() {
        return null;
    }

    @Override
    public void setSelected(int value) {
        super.setSelected(value);
        // Nothing is sent when no listener is set or when the part has no parent.
        if (mModelRequestListener != null && getParent() != null) {
            BasicModel[] selection = getSelectedModels();
            mModelRequestListener.handleSelectElementsRequest(selection);
        }
    }

    /**
     * Collects the models of every selected AbstractPart in the viewer, not just this one, in
     * viewer order, and skips parts whose state is SELECTED_NONE.
     */
    private BasicModel[] getSelectedModels() {
        @SuppressWarnings("unchecked")
        List selection = getViewer().getSelectedEditParts();
        List<BasicModel> result = new ArrayList<BasicModel>();
        for (Object o : selection) {
            if (o instanceof AbstractPart) {
                AbstractPart part = (AbstractPart) o;
                if (part.getSelected() != SELECTED_NONE) {
                    result.add(part.getModel());
                }
            }
        }
        return result.toArray(new BasicModel[result.size()]);
    }

    public void setModelRequestListener(IModelRequestListener modelRequestListener) {
        mModelRequestListener = modelRequestListener;
    }

    /**
     * Gives a move handle only, with no resize handles; child edit policies in subclasses use this
     * list.
     */
    protected List getSelectionHandles() {
        ArrayList list = new ArrayList();
        ResizableHandleKit.addMoveHandle(this, list);
        return list;
    }

    public IModelRequestListener getModelRequestListener() {
        return mModelRequestListener;
    }

    @Override
    public DragTracker getDragTracker(Request request) {
        return new UIContributionDragEditPartTracker(this, mEditor);
    }

    public boolean canBeEdited() {
        // Throws a NullPointerException if no model request listener has been set.
        return mModelRequestListener.handleCanBeEditedRequest(getModel());
    }

    protected String getCategory(Property property) {
        return CATEGORY_COMMON;
    }
}
