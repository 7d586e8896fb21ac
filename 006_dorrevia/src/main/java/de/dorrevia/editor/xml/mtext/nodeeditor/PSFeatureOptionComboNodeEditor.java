/*
 * Offers the options of one PPD feature in an editable combo, driven by changes to the feature
 * node in another editor. A non-null new feature value records the PPD file name and the feature,
 * then refreshes, which reloads the items through _resolveEntryNamesAndValues.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.DisableComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class PSFeatureOptionComboNodeEditor 
    extends DisableComboNodeEditor 
{
    private String mPPDFile;
    private String mFeature;
    
    public PSFeatureOptionComboNodeEditor() 
    {
        setReloadItemsOnRefreshValue(Boolean.TRUE);
        setReadOnly(false);
    }

    @Override
    protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event)
    {
        super.onChangeAnotherEditorValue(nodeEditorSettings, event);
        if (event.getNewValue() != null)
        {
            Object source = event.getSource();
            if (source instanceof NodeValueProvider)
            {
                NodeValueProvider sourceNode = (NodeValueProvider) source;
                Node feature = sourceNode.getNode();
                if (feature != null)
                {
                    // The source node is cast to Attr, so the feature arrives as an attribute, and
                    // its owner element is the invocation from which the PPD file name is found.
                    mPPDFile = PPDFileResolver.INSTANCE.findPPDFileName(((Attr) feature).getOwnerElement());
                    mFeature = event.getNewValue().toString();
                    refreshValue();
                }
            }
        }
        else
        {
            // A cleared feature empties the list and clears the stored feature.
            mFeature = null;
            removeAll();
        }
    }    
    
    protected List<NameValuePair> _resolveEntryNamesAndValues()
    {
        // Both the file and the feature are needed; after a clear, mFeature is null, so the list
        // stays empty until the next feature arrives.
        if (mPPDFile != null && mFeature != null)
        {
            return PPDFileResolver.INSTANCE.getFeatureOptions(mFeature, mPPDFile); 
        }
        return Collections.EMPTY_LIST;
    }
}
