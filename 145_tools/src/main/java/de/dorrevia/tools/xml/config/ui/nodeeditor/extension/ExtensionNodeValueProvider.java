/*
 * Value provider for the node that selects an extension. doChangeValue loads the content-model
 * document for the new value into the DOM document before handing on to the base implementation.
 * The listener registered in the constructor reacts to each value change. It empties the parent
 * element, calls XMLEditorUtils.fixExtensions on it, and then recreates every content-model child
 * that the schema allows and whose GUI info gives an initial value. Other content of the parent is
 * not restored.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.extension;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.IElementDeclaration;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExtensionNodeValueProvider extends NodeValueProvider
{
    public ExtensionNodeValueProvider(final Node node, final NodeValueProvider parentValueProvider,
            final ITreeNodeDeclaration treeNodeDeclaration)
    {
        super(node, parentValueProvider, treeNodeDeclaration);
        addValueChangeListener(new ValueChangeListenerAdapter()
        {
            public void valueChange(PropertyChangeEvent event)
            {
                // remove child nodes
                Node parentNode = ExtensionNodeValueProvider.this.getParent().getNode();
                // Every child of the parent is removed, so content built for the previously chosen
                // extension does not remain.
                DOMUtils.removeAllChildNodes((Element) parentNode);
                XMLEditorUtils.fixExtensions(parentNode);

                if (parentNode instanceof Element)
                {
                    Element parentElement = (Element) parentNode;
                    IXMLSchemaQuery xmlSchemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(parentNode);
                    // Walks the content-model children of the parent. Each child is skipped when
                    // it cannot be inserted, has no node declaration or has no GUI info.
                    List<CMNode> children = ContentModelUtils.getChildren(parentElement);
                    for (CMNode cmChild : children)
                    {
                        if (!XMLSchemaQueryUtil.canInsert(parentElement, cmChild))
                        {
                            continue;
                        }

                        INodeDeclaration childDeclaration = xmlSchemaQuery.getNodeDeclaration(cmChild);
                        if (childDeclaration == null)
                        {
                            continue;
                        }
                        INodeGuiInfo guiInfo = childDeclaration.getGuiInfo();
                        if (guiInfo == null)
                        {
                            continue;
                        }
                        String initValue = guiInfo.getInitialValue();
                        // Only a non-null initial value creates a child. An empty string still
                        // creates one with an empty value.
                        if (initValue != null)
                        {
                            // The parent declaration is looked up again for each created child and
                            // cast to IElementDeclaration for createNewNode.
                            IElementDeclaration parentElementDeclaration = (IElementDeclaration) xmlSchemaQuery
                                    .getNodeDeclaration(parentElement);
                            Node newNode = XMLSchemaQueryUtil.createNewNode(parentElement, parentElementDeclaration, childDeclaration);
                            DOMUtils.setNodeValue(newNode, initValue);
                        }

                    }
                }
            }
        });
    }

    protected boolean doChangeValue(String oldValue, String newValue)
    {
        Document document = getDocument();
        // Runs before super.doChangeValue, so the content model for newValue is loaded before the
        // base class stores the value.
        ContentModelUtils.loadCMDocument(document, newValue);
        return super.doChangeValue(oldValue, newValue);
    }

}
