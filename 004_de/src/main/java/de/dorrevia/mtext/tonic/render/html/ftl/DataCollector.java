/*
 * Gathers the data nodes and sections that FreeMarker templates need. collect records a section
 * together with its instance path, then asks the current part instance's data container to fill an
 * expression context for that section and keeps every DataNode found there. Nodes are grouped by
 * name, holding one node or a list of distinct nodes per name. getModel exposes these groups as a
 * root hash, and getDocumentModel builds a document model from the recorded sections and paths.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import freemarker.template.TemplateHashModel;

import java.util.ArrayList;
import java.util.HashMap;

public class DataCollector
{
    /**
     * Each value is either a single DataNode or an ArrayList of DataNodes that share the key as
     * their name.
     */
    private HashMap<String, Object> mNodes = new HashMap<>();
    private ArrayList<Section> mSections = new ArrayList<>();
    /**
     * Parallel to mSections: index i of both lists comes from the same addSection call.
     */
    private ArrayList<PartInstancePath> mInstances = new ArrayList<>();


    public DataCollector()
    {
    }

    public void collect(PartInstancePath instancePath, Section section)
    {
        this.addSection(instancePath, section);
        collect(instancePath.getCurrent(), section);
    }

    public void addSection(PartInstancePath instancePath, Section section)
    {
        mSections.add(section);
        mInstances.add(instancePath.copy());
    }

    private void collect(AbstractPartInstance instance, Section section)
    {
        ExpressionContext context = new ExpressionContext();
        // Only entries whose scriptable is a script DataNode are kept; their underlying data node
        // is added, and any other entries are ignored.
        instance.getDataContainer().fillExpressionContext(context, section);

        for (ExpressionContext.Entry e : context.getEntries()) {
            Scriptable scriptable = e.getScriptable();
            if (scriptable instanceof DataNode) {
                de.dorrevia.mtext.tonic.data.DataNode node = ((DataNode) scriptable).getNode();
                add(node);
            }
        }
    }

    public void add(de.dorrevia.mtext.tonic.data.DataNode node)
    {
        // Example: adding a and then b, both named "x", first stores a alone, then replaces it
        // with the list [a, b]; adding a again afterwards is skipped by the contains check.
        Object nodes = mNodes.get(node.getName());

        if (nodes == null) {
            mNodes.put(node.getName(), node);
        } else {
            ArrayList<de.dorrevia.mtext.tonic.data.DataNode> nodeList;
            if (nodes instanceof de.dorrevia.mtext.tonic.data.DataNode) {
                // The same instance is already stored alone, so no list is created.
                if (node == nodes) {
                    return;
                }
                nodeList = new ArrayList<>();
                nodeList.add((de.dorrevia.mtext.tonic.data.DataNode) nodes);
                mNodes.put(node.getName(), nodeList);
            } else {
                nodeList = (ArrayList<de.dorrevia.mtext.tonic.data.DataNode>) nodes;
            }
            if (!nodeList.contains(node)) {
                nodeList.add(node);
            }
        }
    }

    public TemplateHashModel getModel()
    {
        return new DataNodeRootModel(mNodes);
    }

    public TemplateHashModel getDocumentModel()
    {
        // Returns null when no section has been recorded yet.
        if (mSections.size() == 0) {
            return null;
        }
        // The document and root part instance come from the root of the first recorded section.
        Root root = mSections.get(0).getRoot();
        return new DOMDocumentNodeModel(
                root.getRootPart().getDocument(), root.getRootPartInstance(), mSections, mInstances);
    }

}
