/*
 * Fills an editable combo with the feature names of the PPD file configured for the renderer, and
 * reloads the items whenever the value is refreshed. The parent value provider's node is passed to
 * PPDFileResolver as the invocation; without a value provider or a parent, the list is empty.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class PSFeatureComboNodeEditor
    extends ComboNodeEditor 
{
    public PSFeatureComboNodeEditor()
    {
        setReloadItemsOnRefreshValue(Boolean.TRUE);
        setReadOnly(false);
    }

    protected List<NameValuePair> _resolveEntryNamesAndValues() 
    {
        INodeValueProvider valueProvider = getValueProvider();
        if (valueProvider != null)
        {
            INodeValueProvider parent = valueProvider.getParent();
            if (parent != null) 
            {
                Node invocation = parent.getNode();
                return PPDFileResolver.INSTANCE.getPPDFileFeatures(invocation); 
            }
        }
        return Collections.emptyList();
    }
}
