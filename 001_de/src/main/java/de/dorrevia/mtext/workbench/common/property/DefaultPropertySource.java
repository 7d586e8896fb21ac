/*
 * Builds the Eclipse properties-view entries for one syntax element and routes edits back to it.
 * The constructor first checks the element's simple class name against SUPPORTED_COMMANDS, then
 * checks its source line for variables. If both checks pass, it makes one descriptor per property
 * that does not start with "_". Labels and categories are localized through Messages. Each
 * descriptor is stored under an id of the form "SimpleName#property". getPropertyValue and
 * setPropertyValue decode that id, pass the value through any IPropertyValueConverter descriptor,
 * and on a set notify the changing listener before the element changes and the provider after it.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.AbstractSyntaxElement;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.LeafSyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.syntax.AbstractAtomFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomMsgSyntax;
import de.dorrevia.mtext.workbench.common.views.IPropertyDescriptorFactory;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Default implementation of a property source. Can be used for the AtomX syntax
 * elements listed in {@link #SUPPORTED_COMMANDS}.
 */
public class DefaultPropertySource implements IPropertySource, IAdaptable
{
    // -------------------------------------------------------------------------------------------
    // The property id which is returned if the command has variables
    private static final String CANNOT_EDIT_PROPERTY = "##CannotEdit##";

    // -------------------------------------------------------------------------------------------
    private static final String TRANSLATE_PREFIX = "TRANSLATE:";

    /**
     * Created lazily and shared by all instances, so a priority added through addCategoryPriority
     * applies to every property source.
     */
    private static HashMap<String, Integer> CATEGORY_PRIORITIES;

    private final AbstractSyntaxElement mSyntaxElement;
    private final IPropertyDescriptor[] mPropertyDescriptors;
    /**
     * Maps each encoded property id to its descriptor, so getPropertyValue and setPropertyValue
     * can find the converter for that property.
     */
    private final HashMap<String, IPropertyDescriptor> mDescriptors = new HashMap<String, IPropertyDescriptor>();
    private final SyntaxTreeProvider mProvider;
    private IPropertyChangingListener mPropertyChangingListener;

    /**
     * Holds simple class names; the constructor strips the package before looking a name up.
     */
    public static final Set<String> SUPPORTED_COMMANDS;

    static
    {
        // -------------------------------------------------------------------------------------------
        // Only these commands are supported by the DefaultPropertySource
        // -------------------------------------------------------------------------------------------
        SUPPORTED_COMMANDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "AtomPagSyntax",
            "AtomParSyntax",
            "AtomSectionSyntax",
            "AtomStyleSyntax",
            "AtomTableCellSyntax",
            "AtomTableRowSyntax",
            "AtomTableSyntax",
            "AtomTableFooterSyntax",
            "AtomTableHeaderSyntax",
            "AtomTextFrameSyntax",
            "AtomImageSyntax",
            "AtomLayoutSyntax",
            "AtomMsgSyntax",
            "AtomDscSyntax",
            "AtomDscDpySyntax",
            "AtomModelSyntax",
            "AtomTableHeaderSyntax",
            "AtomGrfMGrafSyntax", 
            "AtomDscGuiStyleInfoSyntax",
            "AtomFormFieldStartSyntax",
            "AtomWatermarkSyntax", 
            "AtomNoteStartSyntax",
            "AtomFormFieldCheckboxSyntax",
            "AtomFormFieldButtonSyntax", 
            "AtomFormFieldComboboxSyntax", 
            "AtomFormFieldRadiobuttonSyntax", 
            "AtomFormFieldSignatureSyntax", 
            "AtomFormFieldTextfieldSyntax",
            "AtomOclBarBeginSyntax",
            "AtomNewSyntax",
            "AtomBsmSyntax")));
    }

    // -------------------------------------------------------------------------------------------
    /**
     * Inits the priority map which maps the category at the top tabs
     * to a priority or order in the element list.
     */
    private static void initializeCategoryPriorities()
    {
        // The map is built on first use. Because addCategoryPriority puts its entry after this
        // runs, it can also override the two built-in entries.
        if (CATEGORY_PRIORITIES == null)
        {
            CATEGORY_PRIORITIES = new HashMap<String, Integer>();
            // The keys are the localized category names, so they match the strings the constructor
            // passes to setCategory.
            CATEGORY_PRIORITIES.put(Messages.getString("Category.main"), 1);
            CATEGORY_PRIORITIES.put(Messages.getString("Category.align"), 2);
        }
    }

    // -------------------------------------------------------------------------------------------
    public static void addCategoryPriority(String category, int priority)
    {
        initializeCategoryPriorities();
        CATEGORY_PRIORITIES.put(category, priority);
    }

    // -------------------------------------------------------------------------------------------
    /**
     * Returns the priority of a category. Unspecified categories get priority 100 and are sorted last.
     * 
     * @param category the localized category name
     * @return priority
     */
    public static int getCategoryPriority(String category)
    {
        initializeCategoryPriorities();
        Integer result = CATEGORY_PRIORITIES.get(category);
        // Any category without an entry gets 100, so it sorts after main (1) and align (2).
        return result == null ? 100 : result;
    }

    // -------------------------------------------------------------------------------------------
    private String checkLocalizedValue(String elementClass, String value, String defaultValue)
    {
        // -------------------------------------------------------------------------------------------
        // If a value has a translation in the messages.properties it may begin with
        // TRANSLATE:<translation>
        // -------------------------------------------------------------------------------------------
        if (value.startsWith(elementClass) || value.length() == 0)
        {
            // A lookup result that still begins with the prefix, or is empty, counts as
            // untranslated. For example, a display name still starting with "Property" for the
            // property "width" becomes "width".
            value = defaultValue;
        }
        else
        {
            if (value.startsWith(TRANSLATE_PREFIX))
            {
                // Removes the prefix and surrounding blanks, so "TRANSLATE: Width" becomes
                // "Width".
                value = value.substring(TRANSLATE_PREFIX.length()).trim();
            }
        }
        return value;
    }

    // -------------------------------------------------------------------------------------------
    private boolean checkIsValid(AbstractSyntaxElement syntaxElement)
    {
        // Message elements always count as editable, whatever their source line contains.
        if (syntaxElement instanceof AtomMsgSyntax)
            return true;

        // Finds the element's source line through the snippet, using the leaf element's tag as the
        // key.
        ISourceSnippet snippet = mSyntaxElement.getSnippet();

        if (snippet != null && syntaxElement instanceof LeafSyntaxElement)
        {
            ISourceCodeLine line = snippet.get(((LeafSyntaxElement) syntaxElement).getTag());

            if (line != null)
            {
                // Form fields are blocked only when the line consists of nothing but a variable.
                // Every other element is blocked as soon as the line contains any variable.
                return syntaxElement instanceof AbstractAtomFormFieldSyntax ? !EditSet.containsOnlyVariable(line.getText())
                    : !EditSet.containsVariable(line.getText());
            }
        }

        // Without a snippet, a leaf element or a matching line, the element is treated as
        // editable.
        return true;
    }

    // -------------------------------------------------------------------------------------------
    private MTextCommand getCommand(AbstractSyntaxElement syntaxElement)
    {
        ISourceSnippet snippet = mSyntaxElement.getSnippet();

        if (snippet != null && syntaxElement instanceof LeafSyntaxElement)
        {
            ISourceCodeLine line = snippet.get(((LeafSyntaxElement) syntaxElement).getTag());

            if (line != null)
            {
                // The command is parsed from the same source line that checkIsValid inspects.
                return MTextCommand.getCommand(line.getText());
            }
        }

        return MTextCommand.UNKNOWN;
    }

    // -------------------------------------------------------------------------------------------
    public DefaultPropertySource(SyntaxTreeProvider provider, AbstractSyntaxElement syntaxElement)
    {
        // With no listener, setPropertyValue skips the propertyChanging notification.
        this(provider, syntaxElement, null);
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Creates a new default property source.
     *
     * The property source is connected with the syntax element. It returns the value of its properties
     * on the fly.
     *
     * @param syntaxElement the syntax element
     */
    public DefaultPropertySource(SyntaxTreeProvider provider, AbstractSyntaxElement syntaxElement, IPropertyChangingListener propertyChangingListener)
    {
        mSyntaxElement = syntaxElement;
        mProvider = provider;

        // Taking the text after the last dot gives the simple name used as the key in
        // SUPPORTED_COMMANDS.
        String className = mSyntaxElement.getClass().getName();
        int lastDot = className.lastIndexOf('.');
        if (lastDot > 0)
            className = className.substring(lastDot + 1);

        if (!SUPPORTED_COMMANDS.contains(className))
        {
            // An empty array makes the properties view show nothing for unsupported elements.
            mPropertyDescriptors = new IPropertyDescriptor[0];
            return;
        }

        if (!checkIsValid(syntaxElement))
        {
            // A plain PropertyDescriptor has no cell editor, so this single entry is read-only.
            // Its display name is the command text. getPropertyValue answers it with the
            // explanatory message, and setPropertyValue ignores it.
            PropertyDescriptor prop = new PropertyDescriptor(CANNOT_EDIT_PROPERTY, getCommand(syntaxElement).getValue());
            prop.setDescription(Messages.getString("DefaultPropertySource.ContainsVariablesDescription"));
            mPropertyDescriptors = new IPropertyDescriptor[] { prop };
            return;
        }

        // These three arrays are read by the same index i. An empty categories array means no
        // categories are assigned.
        String[] propertyNames = mSyntaxElement.getPropertyNames();
        Class[] propertyClasses = mSyntaxElement.getPropertyClasses();
        String[] categories = mSyntaxElement.getPropertyCategories();

        ArrayList<IPropertyDescriptor> result = new ArrayList<IPropertyDescriptor>(propertyNames.length);

        String elementClass = syntaxElement.getClass().getSimpleName();

        for (int i = 0; i < propertyNames.length; i++)
        {
            // -------------------------------------------------------------------------------------------
            // Ignore all property names that start with an underscore
            // -------------------------------------------------------------------------------------------
            if (!propertyNames[i].startsWith("_"))
            {
                // A factory registered for "ElementClass.property" takes precedence over the
                // factory registered for the property's value class.
                IPropertyDescriptorFactory factory = DefaultPropertySourceFactories.SPECIALIZED_PROPERTY_DESCRIPTORS
                    .get(elementClass + "." + propertyNames[i]);

                if (factory == null)
                    factory = DefaultPropertySourceFactories.PROPERTY_DESCRIPTORS.get(propertyClasses[i]);

                // The label is looked up in up to three steps. For AtomParSyntax and "indent" it
                // tries "AtomParSyntax.Property.indent", then "Property.indent", and finally falls
                // back to the raw name "indent".
                String displayName = Messages.getString(elementClass + ".Property." + propertyNames[i]);

                if (displayName.startsWith(elementClass))
                    displayName = Messages.getString("Property." + propertyNames[i]);

                displayName = checkLocalizedValue("Property", displayName, propertyNames[i]);
                
                String propertyId = encodePropertyId(propertyNames[i]);

                IPropertyDescriptor next;

                if (factory != null)
                {
                    next = factory.createPropertyDescriptor(provider, propertyId, displayName, mSyntaxElement);
                }
                else
                {
                    // Without a factory, the property is shown but cannot be edited.
                    next = new PropertyDescriptor(propertyId, displayName);
                }

                // Only PropertyDescriptor instances can take a category. A missing category for
                // this index defaults to "main".
                if (next instanceof PropertyDescriptor && categories.length != 0)
                {
                    String category = categories[i];

                    if (category == null)
                        category = "main";

                    // Categories use the same lookup chain as labels: element-specific key, then
                    // the generic "Category." key, then the raw category name.
                    String localized = Messages.getString(elementClass + ".Category." + category);

                    if (localized.startsWith(elementClass))
                        localized = Messages.getString("Category." + category);

                    category = checkLocalizedValue("Category", localized, category);

                    ((PropertyDescriptor) next).setCategory(category);
                }

                // The map and the list stay in step. Property ids are unique only as long as the
                // element's property names are unique.
                mDescriptors.put(propertyId, next);
                result.add(next);
            }
        }

        mPropertyDescriptors = result.toArray(new IPropertyDescriptor[result.size()]);
        // The listener is stored only when the full descriptor list was built.
        mPropertyChangingListener = propertyChangingListener;
    }

    // -------------------------------------------------------------------------------------------
    public Object getAdapter(Class adapter)
    {
        // Only the IPropertySource adapter is provided; every other adapter request returns null.
        if (adapter == IPropertySource.class)
            return this;

        return null;
    }

    // -------------------------------------------------------------------------------------------
    /**
     * Encodes a property name and the command name into the property id. This id is
     * used to uniquely identify the property.
     * 
     * @param propertyName
     *            name to encode
     * @return id to use
     */
    private String encodePropertyId(String propertyName)
    {
        // For example, an AtomParSyntax property named "indent" gets the id
        // "AtomParSyntax#indent".
        return mSyntaxElement.getClass().getSimpleName() + "#" + propertyName;
    }

    // -------------------------------------------------------------------------------------------
    /**
     * Decodes a property id. The id contains the name of the command and the name of the property
     * as encoded
     * via #encodePropertyId().
     * 
     * @param propertyName
     *            encoded property id
     * @return real property name
     */
    private String decodePropertyId(String propertyName)
    {
        int idx = propertyName.indexOf('#');
        // Everything after the first '#' is kept. An id without '#' gives idx -1, so the whole
        // string is returned unchanged.
        return propertyName.substring(idx + 1);
    }

    // -------------------------------------------------------------------------------------------
    public Object getEditableValue()
    {
        return mSyntaxElement;
    }

    // -------------------------------------------------------------------------------------------
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        return mPropertyDescriptors;
    }

    // -------------------------------------------------------------------------------------------
    public Object getPropertyValue(Object id)
    {
        if (CANNOT_EDIT_PROPERTY.equals(id))
        {
            return Messages.getString("DefaultPropertySource.ContainsVariablesText");
        }
        else
        {
            // The raw model value is converted to the editor's form only when the descriptor
            // implements IPropertyValueConverter.
            Object value = mSyntaxElement.getPropertyValue(decodePropertyId((String) id));
            IPropertyDescriptor descriptor = mDescriptors.get(id);

            if (descriptor instanceof IPropertyValueConverter)
            {
                IPropertyValueConverter converter = (IPropertyValueConverter) descriptor;
                value = converter.propertyToEditor(mSyntaxElement, value);
            }

            return value;
        }
    }

    // -------------------------------------------------------------------------------------------
    public boolean isPropertySet(Object id)
    {
        // The check is made on the converted value that getPropertyValue returns, not on the raw
        // model value.
        if (getPropertyValue(id) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // -------------------------------------------------------------------------------------------
    public void resetPropertyValue(Object id)
    {
        // Reset sends null through the normal set path, so a converter decides what null means for
        // that property.
        setPropertyValue(id, null);
    }

    // -------------------------------------------------------------------------------------------
    public void setPropertyValue(Object id, Object value)
    {
        if (CANNOT_EDIT_PROPERTY.equals(id))
            return;

        IPropertyDescriptor descriptor = mDescriptors.get(id);

        if (descriptor instanceof IPropertyValueConverter)
        {
            IPropertyValueConverter converter = (IPropertyValueConverter) descriptor;
            try {
                // If conversion throws, the failure is logged and the edit is dropped. The
                // element, the listener and the provider are left untouched.
                value = converter.editorToProperty(mSyntaxElement, value);
            } catch (RuntimeException e) {
                CommonPlugin.logWarning(this.getClass(), "Error converting value '" + value + "' entered for " + id + ": " + e.toString());
                return;
            }
        }
        // The listener is notified before the element changes and the provider after it, so each
        // sees the state on its own side of the change.
        if (mPropertyChangingListener != null)
        {
            mPropertyChangingListener.propertyChanging();
        }
        mSyntaxElement.setPropertyValue(decodePropertyId((String) id), value);
        if (mProvider != null)
        {
            mProvider.firePropertiesChanged(mSyntaxElement);
        }
    }
}
