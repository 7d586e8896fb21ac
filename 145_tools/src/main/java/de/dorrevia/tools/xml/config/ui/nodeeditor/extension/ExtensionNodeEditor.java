/*
 * Offers a read-only combo of configuration extensions whose element name matches the name of the
 * parent node declaration. The combo stores extension ids as values and shows display names as
 * labels. _resolveEntryNamesAndValues fills both the combo entries and an id-to-extension map.
 * That map then backs the deprecation check in isValid, the tooltip for invalid values and the
 * labels of values that are not in the entry list. Deprecated extensions are left out of the
 * entries but kept in the map, so an id already in the document can still be looked up and
 * rejected. Pressing Enter or leaving the combo commits the current value.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.extension;

import de.dorrevia.mtext.workbench.common.util.IObjectFilter;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtension;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtensionResolver;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfiguratorExtensionElementNameFilter;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.model.INodeDeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Editor for an extension point.
 * He lists available extensions with their id and label.
 *
 */
public class ExtensionNodeEditor extends ComboNodeEditor
{
    /**
     * Result of the last resolver query. It is only assigned when a parent declaration exists.
     */
    private List<XMLConfigurationExtension> mConfigurationExtensionList;
    /**
     * Maps each extension id, deprecated ones included, to its extension. It is rebuilt on every
     * resolve and read by isDeprecated, getDeprecatedLabel and getAdditionalItemsLabel.
     */
    private Map<String, XMLConfigurationExtension> mConfigurationExtensionMap;

    @Override
    protected int getComboStyle()
    {
        return SWT.READ_ONLY;
    }

    @Override
    protected List<NameValuePair> _resolveEntryNamesAndValues()
    {
        INodeDeclaration parent = getSettings().getParentNodeDeclaration();
        // Without a parent declaration there is no element name to filter by. The list is then a
        // single empty entry and the map is emptied, so every lookup returns null.
        if (parent == null)
        {
            mConfigurationExtensionMap = new HashMap<String, XMLConfigurationExtension>();
            List<NameValuePair> result = new ArrayList<NameValuePair>();
            result.add(new NameValuePair("", ""));
            return result;
        }

        String extensionElementName = parent.getName();
        IObjectFilter<XMLConfigurationExtension> objectFilter = new XMLConfiguratorExtensionElementNameFilter(extensionElementName);
        // Selects only extensions whose element name equals the parent declaration name.
        mConfigurationExtensionList = XMLConfigurationExtensionResolver.getInstance().select(objectFilter);

        mConfigurationExtensionMap = new HashMap<String, XMLConfigurationExtension>();
        List<NameValuePair> result = new ArrayList<NameValuePair>(mConfigurationExtensionList.size());
        for (XMLConfigurationExtension configurationExtension : mConfigurationExtensionList)
        {
            String displayName = getDisplayLabel(configurationExtension);
            String id = getValue(configurationExtension);
            boolean deprecated = configurationExtension.isDeprecated();
            if (!deprecated)
            {
                result.add(new NameValuePair(displayName, id));
            }
            // With duplicate ids the later extension replaces the earlier one in the map, while
            // the entry list may still hold both.
            mConfigurationExtensionMap.put(id, configurationExtension);
        }

        Comparator nameComparator = NameValuePair.NameComparator.getInstance();
        // Orders the entries with NameValuePair.NameComparator instead of keeping the resolver's
        // order.
        Collections.sort(result, nameComparator);

        return result;
    }

    @Override
    protected void addComboListeners()
    {
        super.addComboListeners();

        // Enter commits the selection at once instead of waiting for focus loss.
        mCombo.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                int keyCode = e.keyCode;

                switch (keyCode)
                {
                    case SWT.CR:
                        onChangeValue();
                        break;
                    default:
                        // does nothing
                }

            }
        });

        // Leaving the combo also commits, so a choice is not lost when the user moves on without
        // pressing Enter.
        mCombo.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                onChangeValue();
            }
        });
    }

    protected void loadEditorParameters()
    {
        super.loadEditorParameters();

        // Forces read-only after the base class has loaded its parameters. limitedToList defaults
        // to true when the parameter is absent.
        setReadOnly(true);

        boolean limitedToList = getEditorBooleanParamValue("limitedToList", true);
        setLimitedToList(limitedToList);
    }

    protected boolean isValid(String newValue)
    {
        // Deprecated ids are rejected before base validation. An id that is not in the map counts
        // as not deprecated and goes to super.isValid.
        boolean deprecated = isDeprecated(newValue);
        if (deprecated)
        {
            return false;
        }
        return super.isValid(newValue);
    }

    private boolean isDeprecated(String id)
    {
        XMLConfigurationExtension xmlConfigurationExtension = mConfigurationExtensionMap.get(id);
        if (xmlConfigurationExtension != null)
        {
            return xmlConfigurationExtension.isDeprecated();
        }
        return false;
    }

    private String getDeprecatedLabel(String id)
    {
        XMLConfigurationExtension xmlConfigurationExtension = mConfigurationExtensionMap.get(id);
        if (xmlConfigurationExtension != null)
        {
            return xmlConfigurationExtension.getDeprecatedLabel();
        }
        // Returns an empty string for an unknown id, so the tooltip is empty rather than null.
        return "";
    }

    @Override
    protected String getValidTooltipTextForInvalidValue(String newText)
    {
        // For an invalid value the tooltip shows the extension's deprecated label.
        String deprecatedLabel = getDeprecatedLabel(newText);
        return deprecatedLabel;
    }

    @Override
    protected String getAdditionalItemsLabel(String value)
    {
        // Gives a stored value that is outside the entry list, such as a deprecated id, its
        // display name. It returns null for an unknown id.
        XMLConfigurationExtension xmlConfigurationExtension = mConfigurationExtensionMap.get(value);
        if (xmlConfigurationExtension != null)
        {
            return getDisplayLabel(xmlConfigurationExtension);
        }
        return null;
    }

    /**
     * Overridable hook that supplies the combo label.
     */
    protected String getDisplayLabel(XMLConfigurationExtension xmlConfigurationExtension)
    {
        return xmlConfigurationExtension.getDisplayName();
    }

    /**
     * Overridable hook. Its result serves both as the stored value and as the map key, so both
     * must stay the same.
     */
    protected String getValue(XMLConfigurationExtension xmlConfigurationExtension)
    {
        return xmlConfigurationExtension.getId();
    }
}
