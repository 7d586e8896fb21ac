/*
 * Base GEF edit part for the layout designer's bounded models: it places its figure from the
 * model's bounds and also serves as the property sheet source for that model. Bounds are read
 * relative to the parent part's model, converted to screen coordinates and handed to the parent as
 * layout constraint. Model and page providers come from the root part, so the viewer's root must
 * be a RootPart. Descriptors are built by a per-property factory and localized through Messages,
 * and edits write into the model; page-size and orientation edits first record the previous state
 * in temporary model properties, which the model listener uses to rescale regions.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.DeleteCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.SetBoundsCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionAdditionalProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property.LayoutDesignerPropertySourceFactories;
import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;
import de.dorrevia.mtext.workbench.common.parts.PrecisionSnapToGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.CompoundSnapToHelper;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * M is the model type; getTypedModel casts the untyped GEF model to it without a check, so the
 * model passed to the constructor decides it.
 */
public abstract class AbstractPart<M extends AbstractBoundsModel> extends AbstractGraphicalEditPart implements Part<M>, IPropertySource
{
    /**
     * Marker at the start of a message value; checkLocalizedValue strips it and the blanks around
     * it, e.g. "TRANSLATE: Width" becomes "Width".
     */
    private static final String TRANSLATE_PREFIX = "TRANSLATE:";

    protected AbstractPart(M model)
    {
        setModel(model);
    }

    @Override
    public M getTypedModel()
    {
        return (M)super.getModel();
    }

    @Override
    public Part getParent()
    {
        return (Part)super.getParent();
    }

    /**
     * Bounds in model units, computed by the model relative to its parent part's model; a part
     * without a parent passes null.
     */
    public PrecisionRectangle getModelBounds()
    {
        final Part parent = this.getParent();
        final AbstractBoundsModel parentModel = parent == null
            ? null
            : parent.getTypedModel();
        return this.getTypedModel().getBounds(parentModel);
    }

    /**
     * The result of modelToScreen is not used, so the conversion to screen coordinates acts on the
     * rectangle itself.
     */
    Rectangle getBounds()
    {
        final PrecisionRectangle bounds = this.getModelBounds();
        AbstractXYLayoutPolicy.modelToScreen(bounds);
        return bounds;
    }

    @Override
    protected void refreshVisuals()
    {
        final Rectangle bounds = this.getBounds();
        // Grows the screen rectangle by one in each direction before it becomes the layout
        // constraint, e.g. 100 x 50 becomes 101 x 51.
        bounds.width++;
        bounds.height++;
        ((GraphicalEditPart)this.getParent()).setLayoutConstraint(this, this.getFigure(), bounds);
    }

    public Command createSetBoundsCommand(final Dimension moveDelta, final Dimension resizeDelta)
    {
        AbstractBoundsModel model = this.getTypedModel();
        // Only parts nested in another AbstractPart get a command; a part whose parent is not an
        // AbstractPart returns null, which GEF treats as no command for the request.
        if(this.getParent() instanceof AbstractPart)
        {
            return new SetBoundsCommand(getModelProvider(), getPageProvider(), model, moveDelta, resizeDelta);
        }
        return null;
    }

    /**
     * Builds the removal of child from this part's model; the guideline handler may be null when
     * no graphical editor page is selected, as LayoutDesignerEditPolicy passes it.
     */
    public Command createDeleteChildCommand(ModelProvider modelProvider, ModelPageTypeProvider pageProvider, AbstractPart child, GuidelineHandler guidelineHandler)
    {
        BasicModel model = this.getTypedModel();
        BasicModel childModel = child.getTypedModel();
        return new DeleteCommand(model, modelProvider, pageProvider, childModel, guidelineHandler);
    }

    /**
     * Only a stored Boolean true counts; a missing property or false gives false.
     */
    private boolean isViewerPropertySet(String property)
    {
        Boolean val = (Boolean)getViewer().getProperty(property);
        if (val != null && val.booleanValue() == true)
        {
          return true;
        }
        return false;
    }
    
    @Override
    public Object getAdapter(Class key)
    {
        // Snapping combines up to two helpers: guides when rulers are visible and geometry when
        // snap-to-geometry is on, read from the standard GEF viewer property keys.
        if(key == SnapToHelper.class)
        {
          List<SnapToHelper> snapStrategies = new ArrayList<SnapToHelper>();
          if(isViewerPropertySet("ruler$visibility"))
              snapStrategies.add(new PrecisionSnapToGuides(this, 1000.0));
          if(isViewerPropertySet("SnapToGeometry.isEnabled"))
              snapStrategies.add(new PrecisionSnapToGeometry(this, 1000.0));

          // No helper means no snapping; a single helper is returned as is, and two are wrapped so
          // both are consulted in list order.
          if(snapStrategies.size() == 0)
              return null;
          if(snapStrategies.size() == 1)
              return snapStrategies.get(0);

          SnapToHelper[] ss = snapStrategies.toArray(new SnapToHelper[snapStrategies.size()]);
          return new CompoundSnapToHelper(ss);
        }
        return super.getAdapter(key);
    }

    @Override
    public ModelProvider getModelProvider()
    {
        // The cast fails unless the viewer's root edit part is a RootPart; getPageProvider relies
        // on the same.
        RootPart root = (RootPart)getRoot();
        return root.getModelProvider();
    }

    @Override
    public ModelPageTypeProvider getPageProvider()
    {
        RootPart root = (RootPart)getRoot();
        return root.getPageProvider();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // IPropertySource Implementation
    ///////////////////////////////////////////////////////////////////////////////

    public static class PartProperty<T> extends Property<T>
    {
        /**
         * Model property that getValue and setValue delegate to; the PartProperty itself is only
         * the key shown in the sheet.
         */
        protected final Property mModelProperty;
        /**
         * Category key, localized through "Category." plus the key in getPropertyDescriptors; null
         * leaves the descriptor without a category.
         */
        private final String mCategory;

        PartProperty(String name, Class<T> type, Property modelProperty, String category)
        {
            super(name, type);
            mModelProperty = modelProperty;
            mCategory = category;
        }

        public Property getModelProperty()
        {
            return mModelProperty;
        }

        String getCategory()
        {
            return mCategory;
        }

        Object getValue(BasicModel model)
        {
            return model.get(mModelProperty);
        }

        void setValue(BasicModel model, Object value)
        {
            model.set(mModelProperty, value);
        }

        @Override
        public int hashCode()
        {
            // Mixes the superclass hash with category and model property so that objects equal
            // under equals hash alike.
            final int result = super.hashCode();
            return 31 * result + Objects.hash(mCategory, mModelProperty);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (!super.equals(obj))
                return false;

            // An exact class match keeps a subclass instance from equalling a base PartProperty
            // with the same fields.
            if (this.getClass() != obj.getClass())
                return false;
            final PartProperty other = (PartProperty)obj;
            return Objects.equals(mCategory, other.mCategory) && Objects.equals(mModelProperty, other.mModelProperty);
        }
    }

    /**
     * Properties without a factory are skipped, so descriptors is filled from the front and
     * trimmed to dscCounter at the end; e.g. 5 properties with 2 lacking a factory give 3
     * descriptors.
     */
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        final Property[] propertyNames = this.getProperties();
        final IPropertyDescriptor[] descriptors = new IPropertyDescriptor[propertyNames.length];
        int dscCounter = 0;
        for (int i = 0; i < propertyNames.length; i++)
        {
            final Property prop = propertyNames[i];
            IPropertyDescriptorFactory factory = LayoutDesignerPropertySourceFactories.getFactory(prop);
            if(factory==null)
            {
                // Property value cannot be edited
                continue;
            }

            // Uses the model's simple class name as key prefix, e.g. a.b.RegionModel gives
            // RegionModel.
            String modelClass = this.getModel().getClass().getName();
            final int idx = modelClass.lastIndexOf('.');
            modelClass = modelClass.substring(idx+1);
            String displayName = Messages.getString(modelClass+".Property." + prop.getName());
            // A result still starting with the model class name is taken as a missing
            // class-specific entry, so the generic key is tried instead.
            if(displayName.startsWith(modelClass))
            {
                displayName = Messages.getString("Property." + prop.getName());
            }
            // If the generic lookup also comes back starting with "Property." or empty, the raw
            // property name is shown.
            displayName = this.checkLocalizedValue("Property.", displayName, prop.getName());
            PropertyDescriptor propertyDescriptor = createPropertyDescriptor(prop, factory, displayName);
            if(prop instanceof PartProperty)
            {
                final String category = ((PartProperty)prop).getCategory();
                if(category != null)
                {
                    propertyDescriptor.setCategory(this.checkLocalizedValue("Category.", Messages.getString("Category."+category), category));
                }
            }
            descriptors[dscCounter] = propertyDescriptor;
            dscCounter++;
        }
        return Arrays.copyOf(descriptors, dscCounter);
    }

    /**
     * Subclasses can override this to build descriptors differently; the default lets the factory
     * build one against this part's model.
     */
    protected PropertyDescriptor createPropertyDescriptor(final Property prop, IPropertyDescriptorFactory factory, String displayName)
    {
        PropertyDescriptor propertyDescriptor = factory.createPropertyDescriptor((BasicModel)this.getModel(), prop, displayName);
        return propertyDescriptor;
    }

    /**
     * PartProperty ids are read through their mapped model property, others directly; a null value
     * is shown as an empty string, so this does not return null.
     */
    public Object getPropertyValue(Object id)
    {
        BasicModel model = (BasicModel)this.getModel();
        final Property property = (Property)id;
        Object value;
        if (property instanceof PartProperty)
        {
            value = ((PartProperty)property).getValue(model);
        }
        else
        {
            value = model.get(property);
        }
        if(value == null)
            value = "";
        return value;
    }

    /**
     * Because getPropertyValue maps null to an empty string, this gives true for every id whose
     * lookup does not throw.
     */
    public boolean isPropertySet(Object id)
    {
        if(this.getPropertyValue(id)!=null)
        {
            return true;
        }
        return false;
    }

    public void resetPropertyValue(Object id)
    {
        // Do nothing - not supported
    }

    /**
     * Writes through the mapped model property for PartProperty ids and directly otherwise.
     */
    public void setPropertyValue(Object id, Object value)
    {
        BasicModel model = (BasicModel)this.getModel();
        final Property property = (Property)id;
        // Page size and orientation edits first store the state before the change in temporary
        // model properties, which the listener in LayoutDesignerPartFactory reads and clears to
        // rescale regions; a null page size is dropped, including the write itself.
        if (property == PageLayoutProperties.PAGESIZE)
        {
            if (value == null)
                return;

            // page size changed => check if height and width of regions need to be modified
            model.set(RegionAdditionalProperties.TEMP_ORIG_PAGE_SIZE, (PageSize)model.get(PageLayoutProperties.PAGESIZE));
        }
        else if (property == PageLayoutProperties.LANDSCAPE)
        {
            final Boolean landscape = (Boolean)model.get(PageLayoutProperties.LANDSCAPE);
            // Stores the negation of the current flag, or true when it is unset; the listener uses
            // it to choose the width and height ratios.
            model.set(RegionAdditionalProperties.TEMP_ORIG_LANDSCAPE, landscape == null ? true : !landscape);
        }
        if(property instanceof PartProperty)
        {
            ((PartProperty)property).setValue(model, value);
        }
        else
        {
            model.set(property, value);
        }
    }

    /**
     * Returns the properties which can be displayed. The caller must not modify the returned array.
     */
    protected Property[] getProperties()
    {
        return ((BasicModel)this.getModel()).getPropertyNames();
    }

    /**
     * Checks the given value and returns the given default value if the given value does not seem
     * to be a valid localized value. A leading translate prefix is removed.
     */
    private String checkLocalizedValue(String notFoundPrefix, String value, String defaultValue)
    {
        // Empty values and values starting with notFoundPrefix count as not found; e.g.
        // "Property.x" with prefix "Property." yields defaultValue.
        if(value.startsWith(notFoundPrefix) || value.length()==0)
        {
            // no localized value found
            value = defaultValue;
        }
        else if(value.startsWith(TRANSLATE_PREFIX))
        {
            value = value.substring(TRANSLATE_PREFIX.length()).trim();
        }
        return value;
    }
}
