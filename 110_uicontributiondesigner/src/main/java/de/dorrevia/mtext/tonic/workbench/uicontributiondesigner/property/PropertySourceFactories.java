/*
 * Maps the properties of UI contribution models to factories that build Eclipse property-sheet
 * descriptors for them. getFactory first looks a property up by name in a table of special
 * editors: data-node pickers, boolean and enum editors, an editable combo box and a group-id text
 * field. If the name is not there, it falls back to a table keyed by the property's value type,
 * which covers plain strings and localizable values. Both tables are filled once in the static
 * initializer, so every lookup of a given name returns the same shared factory instance. The
 * nested classes are those factories; each turns a model, property and display name into a
 * descriptor.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategy;
import de.dorrevia.mtext.tonic.workbench.common.properties.AbstractLocalizablePropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.BooleanTonicPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.EnumComboBoxPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionDesignerContext;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.FieldProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxPropertyDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class PropertySourceFactories {

    /**
     * Gives any String-typed property without a name-specific factory a plain text cell editor.
     */
    public static class StringPropertyDescriptorFactory
            implements IPropertyDescriptorFactory {
        @Override
        public IPropertyDescriptor createPropertyDescriptor(Object model,
                                                            Property property,
                                                            String displayName) {
            return new TextPropertyDescriptor(property, displayName);
        }
    }

    public static class LocalizablePropertyDescriptorFactory
            extends
            AbstractLocalizablePropertyDescriptorFactory {

        /**
         * Resolves the project of the file open in the designer. The model's root is cast to
         * RootModel, so a BasicModel whose root is another type throws ClassCastException. The
         * result is null when the model is not a BasicModel, the root has no context, or no file
         * is current.
         */
        @Override
        protected IProject getProject(Object model) {
            IProject project = null;
            if (model instanceof BasicModel) {
                BasicModel uiModel = (BasicModel) model;
                RootModel root = (RootModel) (uiModel.getRoot());
                UIContributionDesignerContext context = root.getContext();
                if (context != null) {
                    IFile currentFile = context.getCurrentFile();
                    if (currentFile != null) {
                        project = currentFile.getProject();
                    }
                }
            }

            return project;
        }

    }

    /**
     * Returns null when neither the name nor the type is registered. The type lookup matches the
     * exact class, so a subclass of Localizable is not found.
     */
    public static IPropertyDescriptorFactory getFactory(final Property<?> property) {
        IPropertyDescriptorFactory result;

        // Name-specific factories take precedence over type-based ones
        String propertyName = property.getName();
        result = PROPERTY_NAME_DESCRIPTORS.get(propertyName);
        if (result == null) {
            result = PROPERTY_DESCRIPTORS.get(property.getType());
        }

        return result;
    }

    /**
     * Declared before the static block, so the map already exists when the block fills it; keys
     * are property names.
     */
    private static final Map<String, IPropertyDescriptorFactory> PROPERTY_NAME_DESCRIPTORS = new HashMap<>();

    /**
     * Keyed by a property's value type; assigned in the static block after the name table is
     * filled.
     */
    private static final Map<Class, IPropertyDescriptorFactory> PROPERTY_DESCRIPTORS;

    static {
        // The data-node pickers for a field's data node and its visibility condition show the
        // button; the one for an action link's script does not.
        PROPERTY_NAME_DESCRIPTORS.put(FieldProperties.DATANODE.getName(), new DataNodePropertyDescriptorFactory(true));
        PROPERTY_NAME_DESCRIPTORS.put(FieldProperties.VISIBLEIF.getName(), new DataNodePropertyDescriptorFactory(true));
        PROPERTY_NAME_DESCRIPTORS.put(FieldProperties.SPELLCHECKING.getName(),
                new BooleanTonicPropertyDescriptorFactory(true));
        PROPERTY_NAME_DESCRIPTORS.put(ActionLinkProperties.SCRIPT.getName(), new DataNodePropertyDescriptorFactory(false));

        // Run-on-close and run-on-open each get their own factory. Both offer all
        // ExecutionStrategy constants, and each constant is labelled through its own message key.
        PROPERTY_NAME_DESCRIPTORS.put(ActionLinkProperties.RUNONCLOSE.getName(),
                new EnumComboBoxPropertyDescriptorFactory<>(ExecutionStrategy.class, ExecutionStrategy.values()));
        PROPERTY_NAME_DESCRIPTORS.put(ActionLinkProperties.RUNONOPEN.getName(),
                new EnumComboBoxPropertyDescriptorFactory<>(ExecutionStrategy.class, ExecutionStrategy.values()));
        // This instance has no items until setItems is called on it. Because the instance is
        // shared, items set once apply to every later descriptor it creates.
        PROPERTY_NAME_DESCRIPTORS.put(ActionLinkProperties.SHOWINTOOLBARAS.getName(),
                new ALEComboBoxPropertyDescriptorFactory());
        PROPERTY_NAME_DESCRIPTORS.put(ActionLinkProperties.MANDATORY.getName(),
                new BooleanTonicPropertyDescriptorFactory(false));
        PROPERTY_NAME_DESCRIPTORS.put(ContentLinkProperties.SHOWREFERENCEDONLY.getName(),
                new BooleanTonicPropertyDescriptorFactory(false));
        PROPERTY_NAME_DESCRIPTORS.put(ContentLinkProperties.INPUTAREAGROUPID.getName(),
                new GroupIDPropertyDescriptorFactory());

        PROPERTY_DESCRIPTORS = new HashMap<>();
        PROPERTY_DESCRIPTORS.put(String.class, new StringPropertyDescriptorFactory());
        PROPERTY_DESCRIPTORS.put(Localizable.class, new LocalizablePropertyDescriptorFactory());
    }

    public static class GroupIDPropertyDescriptorFactory implements
            IPropertyDescriptorFactory {
        @Override
        public IPropertyDescriptor createPropertyDescriptor(Object model,
                                                            Property property,
                                                            String displayName) {
            // This is an identity comparison: only the INPUTAREAGROUPID constant itself gets the
            // localized label. Any other property keeps the display name it came with.
            if (property == ContentLinkProperties.INPUTAREAGROUPID) {
                displayName = Messages.getString("Property.showInputAreaGroupID");
            }
            return new TextPropertyDescriptor(property, displayName);
        }

    }

    public static class ALEComboBoxPropertyDescriptorFactory implements
            IPropertyDescriptorFactory {

        /**
         * Null until setItems runs.
         */
        private String[] mItems;

        @Override
        public IPropertyDescriptor createPropertyDescriptor(Object model,
                                                            Property id, String displayName) {
            return new EditableComboBoxPropertyDescriptor(id, displayName, mItems);
        }

        public void setItems(String[] items) {
            mItems = items;
        }

    }

    /**
     * Uses a raw Enum bound. The class supplies the simple name used in message keys, and the
     * values set the order of the combo entries.
     */
    static class EnumComboBoxPropertyDescriptorFactory<T extends Enum> implements IPropertyDescriptorFactory {

        private final Class<T> mEnumClass;
        private final T[] mValues;

        EnumComboBoxPropertyDescriptorFactory(Class<T> enumClass, T[] values) {
            mEnumClass = enumClass;
            mValues = values;
        }

        @Override
        public PropertyDescriptor createPropertyDescriptor(Object model, Property id,
                                                           String displayName) {
            // Labels are looked up under keys formed from the simple class name, a dot and the
            // constant name, such as ExecutionStrategy.<constant> for run-on-open. The label at
            // position j belongs to mValues[j].
            String[] valueTypeString = new String[mValues.length];
            for (int j = 0; j < mValues.length; j++) {
                valueTypeString[j] = Messages.getString(
                        mEnumClass.getSimpleName() + "." + mValues[j].name());
            }

            final PropertyDescriptor propertyDescriptor =
                    new EnumComboBoxPropertyDescriptor(id, displayName, mEnumClass,
                            mValues, valueTypeString, false);

            return propertyDescriptor;
        }
    }
}
