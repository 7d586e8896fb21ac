/*
 * Chooses and builds the property-sheet descriptor for each layout model property.
 * getFactory(Property) first looks up the property's name and then falls back to its type. Both
 * maps are filled once in the static initializer, and their factory instances are shared by every
 * caller. Each nested factory turns a model, a property and a display name into a descriptor. The
 * combo factories resolve part properties to their model property so they can build message keys
 * for localised labels. The name and parent-layout descriptors validate input against the other
 * regions of the page layout model.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.EnumComboBoxPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutFileFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutValidator;
import de.dorrevia.mtext.tonic.workbench.common.properties.UnitValueTonicPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutAdditionalProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ParentRegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.AbstractPart;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyBooleanPropertyDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Mapping between the model property and the property source.
 */
public class LayoutDesignerPropertySourceFactories {

    /**
     * Offers a plain text descriptor and ignores the model.
     */
    public static class StringPropertyEditorFactory implements IPropertyDescriptorFactory {

        public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property property, String displayName) {

            TextPropertyDescriptor result = new TextPropertyDescriptor(property, displayName);
            return result;

        }

    }

    public static class BooleanPropertyDescriptorFactory implements IPropertyDescriptorFactory {

        public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property property, String displayName) {
            ReadOnlyBooleanPropertyDescriptor descriptor = new ReadOnlyBooleanPropertyDescriptor(property, displayName, false, false);

            return descriptor;
        }

    }

    /**
     * Builds the parent-layout chooser, which is limited to page layout resources and checked
     * against the names of the current layout's regions.
     */
    public static class ParentFilePropertyDescriptorFactory implements IPropertyDescriptorFactory {

        public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property id, String displayName) {
            // The same filter instance goes to both the validator and the descriptor, so the
            // validator and the editor share one object.
            ParentLayoutFileFilter filter = new ParentLayoutFileFilter();

            ArrayList<String> names = new ArrayList<String>();
            // When the model is not a PageLayoutModel, the name list stays empty.
            if (model instanceof PageLayoutModel) {
                PageLayoutModel root = (PageLayoutModel) model;

                List<RegionModel> orderedRegions = root.getOrderedRegions();
                for (RegionModel regionModel : orderedRegions) {
                    // The name is read before the ParentRegionModel check and may be added as
                    // null; regions that are ParentRegionModel are left out.
                    String regionModelName = regionModel.get(RegionProperties.NAME);
                    if (!(regionModel instanceof ParentRegionModel)) {
                        names.add(regionModelName);
                    }
                }
            }

            ParentLayoutValidator validator = new ParentLayoutValidator(filter, names);

            // Arguments after the display name: default set, only PAGE_LAYOUT resources, MText
            // path true, resource file name false, relative paths false.
            PropertyDescriptor result = new LayoutDesignerFileDialogPropertyDescriptor(id, displayName, true, new WorkbenchResourceType[] { WorkbenchResourceType.PAGE_LAYOUT },
                    true, false, false, filter);
            result.setValidator(validator);

            return result;
        }
    }

    public static class NamePropertyDescriptorFactory implements IPropertyDescriptorFactory {

        public PropertyDescriptor createPropertyDescriptor(final BasicModel model, Property property, String displayName) {

            // This subclass adds a listener that clears event blocking when an edit is applied or
            // cancelled, so a block set by the validator for a duplicate name does not outlast the
            // edit.
            TextPropertyDescriptor result = new TextPropertyDescriptor(property, displayName) {

                public CellEditor createPropertyEditor(Composite parent) {
                    CellEditor editor = super.createPropertyEditor(parent);
                    editor.addListener(new ICellEditorListener() {

                        public void applyEditorValue() {
                            model.setBlockEvents(false);
                        }

                        public void cancelEditor() {
                            model.setBlockEvents(false);
                        }

                        // Validity changes are handled by the validator, which sets and clears the
                        // block itself.
                        public void editorValueChanged(boolean oldValidState, boolean newValidState) {
                        }
                    });
                    return editor;
                }
            };
            result.setValidator(new ICellEditorValidator() {

                public String isValid(Object value) {
                    // Only names of RegionModel instances are checked for clashes; for any other
                    // model every value is valid.
                    if (model instanceof RegionModel) {

                        // This assumes the root of every RegionModel is a PageLayoutModel.
                        PageLayoutModel root = (PageLayoutModel) model.getRoot();

                        List<RegionModel> orderedRegions = root.getOrderedRegions();
                        for (RegionModel regionModel : orderedRegions) {
                            String regionModelName = regionModel.get(RegionProperties.NAME);
                            // The edited region itself and regions without a name are skipped.
                            // With regions "header" and "footer", renaming "footer" to "header"
                            // returns the message, while keeping "footer" is valid.
                            if (!regionModel.equals(model) && regionModelName != null && regionModelName.equals(value)) {
                                // Events stay blocked while the entered name duplicates another
                                // region's name, and every valid result or the end of the edit
                                // unblocks them.
                                model.setBlockEvents(true);
                                return Messages.format("LayoutDesignerPropertySourceFactories.NamePropertyDescriptorFactory.duplicateRegionName"); //$NON-NLS-1$
                            }
                        }
                        // No other region uses this name.
                        model.setBlockEvents(false);
                        return null;
                    }
                    model.setBlockEvents(false);
                    return null;
                }
            });

            return result;

        }
    }

    /**
     * UnitValue properties get the dedicated Tonic descriptor; the model is not consulted.
     */
    public static class UnitValuePropertyDescriptorFactory implements IPropertyDescriptorFactory {

        public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property id, String displayName) {
            return new UnitValueTonicPropertyDescriptor(id, displayName);
        }

    }

    public static class PageSizePropertyDescriptorFactory implements IPropertyDescriptorFactory {

        public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property property, String displayName) {
            // Only properties of type PageSize get a descriptor; any other type returns null.
            Class cl = property.getType();
            if (cl.equals(PageSize.class)) {
                // The keys of PageSize.BY_NAME become the combo entries, in the iteration order of
                // that key set; toArray fills the pre-sized array.
                Set<String> pageSizeSet = PageSize.BY_NAME.keySet();
                String[] pageSizes = new String[pageSizeSet.size()];
                PageSize.BY_NAME.keySet().toArray(pageSizes);

                // LANDSCAPE may be null, and the descriptor treats null as false.
                Boolean landscape = (Boolean) model.get(PageLayoutProperties.LANDSCAPE);
                PageSizeEditableComboBoxTonicPropertyDescriptor descriptor = new PageSizeEditableComboBoxTonicPropertyDescriptor(property, displayName, pageSizes,
                        landscape);

                return descriptor;
            }
            return null;
        }

    }

    public static class AnchorComboBoxPropertyDescriptorFactory implements IPropertyDescriptorFactory {

        public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property id, String displayName) {

            // One label per constant in declaration order, which matches the ordinal indexing used
            // by AnchorComboBoxPropertyDescriptor.
            AnchorSide[] anchorSidesEnum = AnchorSide.values();
            String[] anchorSidesString = new String[anchorSidesEnum.length];

            Property modelProp = id;
            // A PartProperty is unwrapped so the message key uses the model property's name: for
            // property X and constant Y the key is "X.Y".
            if (modelProp instanceof AbstractPart.PartProperty) {
                modelProp = ((AbstractPart.PartProperty) modelProp).getModelProperty();
            }

            for (int j = 0; j < anchorSidesEnum.length; j++) {
                anchorSidesString[j] = Messages.getString(modelProp.getName() + "." + anchorSidesEnum[j].name());
            }

            PropertyDescriptor propertyDescriptor = new AnchorComboBoxPropertyDescriptor(id, displayName, anchorSidesString);

            return propertyDescriptor;
        }

    }

    /**
     * Offers only the constants given in mValues, which may be a subset of the enum; RoleType, for
     * example, gets only ARTIFACT.
     */
    static class EnumComboBoxPropertyDescriptorFactory<T extends Enum> implements IPropertyDescriptorFactory {

        private final Class<T> mEnumClass;
        private final T[] mValues;

        EnumComboBoxPropertyDescriptorFactory(Class<T> enumClass, T[] values) {
            mEnumClass = enumClass;
            mValues = values;
        }

        public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property id, String displayName) {

            // There is one extra slot: index 0 holds an empty label and each value's label is
            // shifted by one. For RoleType with {ARTIFACT}, the labels are "" followed by the text
            // for "<name>.ARTIFACT".
            String[] valueTypeString = new String[mValues.length + 1];

            Property modelProp = id;
            if (modelProp instanceof AbstractPart.PartProperty) {
                modelProp = ((AbstractPart.PartProperty) modelProp).getModelProperty();
            }

            valueTypeString[0] = ""; //$NON-NLS-1$
            for (int j = 0; j < mValues.length; j++) {
                valueTypeString[j + 1] = Messages.getString(modelProp.getName() + "." + mValues[j].name()); //$NON-NLS-1$
            }

            PropertyDescriptor propertyDescriptor = new EnumComboBoxPropertyDescriptor(id, displayName, mEnumClass, mValues, valueTypeString);

            return propertyDescriptor;
        }
    }

    public static class RotationComboBoxPropertyDescriptorFactory implements IPropertyDescriptorFactory {

        public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property id, String displayName) {

            Rotation[] rotationTypeEnum = Rotation.values();
            String[] rotationTypeString = new String[rotationTypeEnum.length];

            Property modelProp = id;
            if (modelProp instanceof AbstractPart.PartProperty) {
                modelProp = ((AbstractPart.PartProperty) modelProp).getModelProperty();
            }

            for (int j = 0; j < rotationTypeEnum.length; j++) {
                // Each label is the decimal angle of the rotation, not a message text.
                rotationTypeString[j] = Integer.toString(rotationTypeEnum[j].getAngle());
            }

            PropertyDescriptor propertyDescriptor = new RotationTypeComboBoxPropertyDescriptor(id, displayName, rotationTypeString);
            return propertyDescriptor;
        }
    }

    /**
     * The name lookup comes before the type lookup, so a registered name wins over its property's
     * type mapping. Names are compared as strings, so any property with a registered name gets
     * that factory. The result is null when neither map matches.
     */
    public static IPropertyDescriptorFactory getFactory(Property property) {
        String propertyName = property.getName();
        IPropertyDescriptorFactory result = PROPERTY_NAME_DESCRIPTORS.get(propertyName);
        if (result == null) {
            result = PROPERTY_DESCRIPTORS.get(property.getType());
        }
        return result;
    }

    /**
     * This looks up by type only, bypassing the name-specific factories.
     */
    public static IPropertyDescriptorFactory getFactory(Class propertyClass) {
        IPropertyDescriptorFactory result = PROPERTY_DESCRIPTORS.get(propertyClass);
        return result;
    }

    /**
     * Keyed by property name; it is declared before the static block, which runs later in textual
     * order and therefore finds the map already created.
     */
    private static final Map<String, IPropertyDescriptorFactory> PROPERTY_NAME_DESCRIPTORS = new HashMap<String, IPropertyDescriptorFactory>();
    private static final Map<Class, IPropertyDescriptorFactory> PROPERTY_DESCRIPTORS;

    static {
        PROPERTY_NAME_DESCRIPTORS.put(PageLayoutProperties.PARENTREF.getName(), new ParentFilePropertyDescriptorFactory());
        PROPERTY_NAME_DESCRIPTORS.put(PageLayoutProperties.RENDERERMETADATA.getName(), new RendererMetadataKeysDescriptorFactory());
        PROPERTY_NAME_DESCRIPTORS.put(RegionProperties.NAME.getName(), new NamePropertyDescriptorFactory());
        // Background images allow only IMAGE resources, with MText path and resource file name on
        // and relative paths off.
        PROPERTY_NAME_DESCRIPTORS.put(PageLayoutAdditionalProperties.BACKGROUND_IMAGE.getName(), new FileDialogPropertyDescriptorFactory(true,
                new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true, true, false));

        PROPERTY_DESCRIPTORS = new HashMap<Class, IPropertyDescriptorFactory>();
        PROPERTY_DESCRIPTORS.put(Boolean.class, new BooleanPropertyDescriptorFactory());
        PROPERTY_DESCRIPTORS.put(String.class, new StringPropertyEditorFactory());
        PROPERTY_DESCRIPTORS.put(PageSize.class, new PageSizePropertyDescriptorFactory());
        PROPERTY_DESCRIPTORS.put(UnitValue.class, new UnitValuePropertyDescriptorFactory());
        PROPERTY_DESCRIPTORS.put(AnchorSide.class, new AnchorComboBoxPropertyDescriptorFactory());
        // Only RoleType.ARTIFACT is offered, after the empty first entry.
        PROPERTY_DESCRIPTORS.put(RoleType.class, new EnumComboBoxPropertyDescriptorFactory<RoleType>(RoleType.class, new RoleType[] { RoleType.ARTIFACT }));
        PROPERTY_DESCRIPTORS.put(Rotation.class, new RotationComboBoxPropertyDescriptorFactory());
        PROPERTY_DESCRIPTORS.put(RegionProduceOnLastPage.class, new EnumComboBoxPropertyDescriptorFactory<RegionProduceOnLastPage>(RegionProduceOnLastPage.class,
                RegionProduceOnLastPage.values()));

        PROPERTY_DESCRIPTORS.put(PageNumberScope.class, new EnumComboBoxPropertyDescriptorFactory<PageNumberScope>(PageNumberScope.class, PageNumberScope.values()));
    }

}
