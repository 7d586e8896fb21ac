/*
 * Wraps a DataNode from a DataInstance as one object of the tree that the content designer shows,
 * with a parent link and an ordered child list that a factory fills through addChild. Most queries
 * read the wrapped node's definition: whether it is a parameter, computed, multiple or a loop
 * node. The icon name is chosen from these flags. Parameter queries climb from the instance's part
 * to the nearest enclosing PartRef and match its Param entries by name to tell whether a parameter
 * of an embedded model already has a value. Editing rules walk up the parents looking for a
 * definition with a ref or for the metadata root. Paths are built by prefixing each ancestor's
 * name.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public abstract class AbstractDataNodeObject<DN extends DataNode>
{
    protected DN mDataNode;
    protected DataInstance mInstance;
    private AbstractDataNodeObject mParent;
    /**
     * Insertion order is the display order; getChildren hands out this list itself, so changes
     * made through it change the tree.
     */
    private List<AbstractDataNodeObject> mChildren = new ArrayList<>();
    private boolean mAbsent;

    private final boolean mMetadataRoot;

    public AbstractDataNodeObject(DN dataNode, DataInstance instance, AbstractDataNodeObject parent, boolean isAbsent)
    {
        mDataNode = dataNode;
        mInstance = instance;
        mParent = parent;
        mAbsent = isAbsent;

        // Computed once at construction by identity, not equals, against the root part's metadata
        // definition; a null node or instance gives false, as for the root object.
        mMetadataRoot = dataNode != null && instance != null &&
            dataNode.getDefinition() == instance.getRoot().getRootPart().getMetadataNodeDef();
    }

    public DN getDataNode()
    {

        return mDataNode;
    }

    public Object getValue()
    {
        return mDataNode == null ? null : mDataNode.getValue();
    }

    /**
     * Never returns null: a missing node or name becomes the empty string, so getChildrenByName
     * and the path code can call equals and concatenate without null checks.
     */
    public String getName()
    {
        String result = null;
        if (mDataNode != null)
            result = mDataNode.getName();
        if (result == null)
            result = "";
        return result;
    }

    public String getParamName()
    {
        if (mDataNode != null)
            return mDataNode.getParamName();
        else
            return null;
    }

    public String getDisplayName()
    {
        return getName();
    }

    public AbstractDataNodeObject getParent()
    {
        return mParent;
    }

    public List<AbstractDataNodeObject> getChildren()
    {
        return mChildren;
    }

    /**
     * A null or empty name yields a new empty list; otherwise every direct child whose name equals
     * it exactly is returned, so several matches are possible.
     */
    public List<AbstractDataNodeObject> getChildrenByName(String name)
    {
        if (Utils.isEmpty(name))
            return new ArrayList<AbstractDataNodeObject>();

        List<AbstractDataNodeObject> result = new ArrayList<>();
        for (AbstractDataNodeObject child : mChildren)
        {
            if (child.getName().equals(name))
                result.add(child);
        }
        return result;
    }

    /**
     * A null child is ignored and reported as false; the same child can be added twice, since
     * List.add does not reject duplicates.
     */
    public boolean addChild(AbstractDataNodeObject child)
    {
        if (child != null)
            return mChildren.add(child);
        return false;
    }

    public boolean removeChild(AbstractDataNodeObject child)
    {
        return mChildren.remove(child);
    }

    public Image getImage()
    {
        return ContentDesignerPlugin.getImage("icons/" + getImageNameBase() + ".gif");
    }

    /**
     * The name is a base plus suffixes. For example, a computed non-parameter node whose value
     * changed gives "node_computed_valueChanged", and a parameter with a provided value gives
     * "param_provided". The valueChanged check reads the data node directly, so it needs a node;
     * the root object overrides getImage and does not reach here.
     */
    protected String getImageNameBase()
    {
        String name;
        if (isParam())
            name = "param";
        else
        {
            name = "node";
            if (isComputed())
                name += "_computed";
        }

        if (isParam() && hasProvidedValue())
            name += "_provided";
        else if (getDataNode().isValueChanged())
            name += "_valueChanged";

        return name;
    }

    /**
     * True only when all of these hold: the object is a parameter of an embedded model, and the
     * enclosing PartRef gives it no expression; it is not a multiple group; its definition is a
     * provided ParamDef; and its node is a DataNodeRef whose reference resolves.
     */
    public boolean hasProvidedValue()
    {
        if (isParamOfEmbeddedModel())
        {
            String paramExpression = getParamExpression();

            if (Utils.isEmpty(paramExpression) && !(this instanceof MultipleDataNodeParentObject))
            {
                DataNode dataNode = getDataNode();
                AbstractDataNodeDef definition = dataNode != null ? dataNode.getDefinition() : null;

                if (isParam() && definition instanceof ParamDef &&
                    ((ParamDef)definition).isProvided() && (dataNode instanceof DataNodeRef) &&
                    (((DataNodeRef)dataNode).getResolvedReference() != null))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isParam()
    {
        if (mDataNode != null &&
            mDataNode.getDefinition() instanceof ParamDef)
        {
            return true;
        }
        return false;
    }

    public boolean isParamChild()
    {
        if (mDataNode != null)
            return mDataNode.isParamChild();
        else
            return false;
    }

    public boolean isComputed()
    {
        return mDataNode != null ? mDataNode.getDefinition().isComputed() : false;
    }

    public boolean isLoopNode()
    {
        if (mDataNode instanceof DataNodeRef &&
            ((DataNodeRef)mDataNode).isLoopNode())
        {
            return true;
        }
        return false;
    }

    /**
     * If formatting throws a RuntimeException, the raw value from getValue(false) is shown through
     * toString instead, and a null value shows as the empty string.
     */
    public String getFormattedValue(Language language)
    {
        try
        {
            return mDataNode.formatValue(language, false);
        } catch (RuntimeException e)
        {
            Object val = mDataNode.getValue(false);
            return val == null ? "" : val.toString();
        }
    }

    public boolean isOutputSettingsParam()
    {
        if (mInstance instanceof OutputSettingsInstance && isParam())
            return true;
        return false;
    }

    /**
     * Casts the instance without checking, so it is meant for objects where isOutputSettingsParam
     * holds. The value is looked up by this object's name and is null when the instance has no
     * OutputSettingsRef.
     */
    public String getOutputSettingsRefParamValue()
    {
        OutputSettingsRef ref = ((OutputSettingsInstance)mInstance).getOutputSettingsRef();
        if (ref != null)
            return ref.getParamValueByName(getName());
        else
            return null;
    }

    /**
     * Returns the value expression of the first Param of the enclosing PartRef that matchesParam
     * accepts. Returns the empty string when the object is not a parameter of an embedded model or
     * no Param matches.
     */
    public String getParamExpression()
    {
        if (isParamOfEmbeddedModel())
        {
            PartRef<?,?,?> partReference = getPartReference();
            Iterator iterator = partReference.getParams().iterator();
            while (iterator.hasNext())
            {
                Param param = (Param)iterator.next();
                if (matchesParam(param))
                    return param.getValueExpression();
            }
        }

        return "";
    }

    /**
     * The node's parameter name is compared first; a parameter object also matches by its display
     * name. For example, a node named "x" with parameter name "p" matches a Param "p", and if it
     * is a parameter it also matches a Param "x".
     */
    protected boolean matchesParam(Param param)
    {
        if (getParamName().equals(param.getName()))
            return true;
        else if (isParam() && getName().equals(param.getName()))
            return true;
        return false;
    }

    /**
     * Needs an enclosing PartRef. The object then qualifies if it is a parameter itself, or if it
     * is below a parameter, no ancestor is filled or scripted, and the tree is not a model tree.
     */
    public boolean isParamOfEmbeddedModel()
    {
        PartRef partReference = getPartReference();
        if (partReference != null &&
            (isParam() || (isParamChild() && !hasFilledParamParent() && !isModel())))
        {
            return true;
        }
        return false;
    }

    /**
     * A provided ParamDef counts as filled as soon as its container holds a provided value under
     * the definition's name. Otherwise the first Param of this object's enclosing PartRef with the
     * same name decides, and it is filled only if its expression is non-empty.
     */
    private boolean isParamFilled(AbstractDataNodeObject dataObject)
    {
        DataNode dataNode = dataObject.getDataNode();
        AbstractDataNodeDef definition = dataNode.getDefinition();

        if (definition instanceof ParamDef && ((ParamDef)definition).isProvided())
        {
            DataContainer dataContainer = dataNode.getDataContainer();
            DataNode providedParamValue = DataContainer.findProvidedParamValue(dataContainer, definition.getName());
            if (providedParamValue != null)
                return true;
        }
        PartRef<?,?,?> partReference = getPartReference();
        Iterator iterator = partReference.getParams().iterator();
        while (iterator.hasNext())
        {
            Param param = (Param)iterator.next();
            if (param.getName() != null && param.getName().equals(dataObject.getName()))
                return Utils.isNotEmpty(param.getValueExpression());
        }

        return false;
    }

    /**
     * Walks up the parents until the root. It stops with true at the first ancestor that is a
     * filled parameter or whose definition has a script. When the next step would reach the root
     * and the current ancestor is a DataNodeRef, the walk moves to the tree object of the
     * referenced node, found from the root, so it continues along the referenced node's ancestors.
     * If that lookup finds nothing, parent becomes null and the result is false.
     */
    private boolean hasFilledParamParent()
    {
        AbstractDataNodeObject parent = getParent();
        while (parent != null && !(parent instanceof DataNodeRootObject))
        {
            if (parent.isParam() && isParamFilled(parent))
                return true;

            DataNode dataNode = parent.getDataNode();
            AbstractDataNodeDef definition = dataNode.getDefinition();
            if (definition.getScript() != null)
            {
                return true;
            }

            AbstractDataNodeObject newParent = parent.getParent();
            if (newParent instanceof DataNodeRootObject && dataNode instanceof DataNodeRef)
            {
                // continue with the object of the referenced node
                DataNodeRef dataNodeRef = (DataNodeRef)dataNode;
                DataNode reference = dataNodeRef.getResolvedReference();
                AbstractDataNodeObject refDataNode = newParent.findByDataNode(reference);
                parent = refDataNode;
            } else
                parent = newParent;
        }
        return false;
    }

    public boolean isParamOfTemplate()
    {
        if (isParam() && isObjectOfTemplate())
            return true;
        return false;
    }

    /**
     * True when the topmost object under the root has no enclosing PartRef and the tree was not
     * built as a model tree.
     */
    public boolean isObjectOfTemplate()
    {
        PartRef partReference = getTopObject().getPartReference();
        if (partReference == null && !isModel())
            return true;
        else
            return false;
    }

    /**
     * Returns the ancestor directly below the root; for root > a > b > c, calling it on c gives a,
     * and calling it on a gives a.
     */
    public AbstractDataNodeObject getTopObject()
    {
        AbstractDataNodeObject parent = getParent();
        if (parent instanceof DataNodeRootObject)
            return this;
        return parent.getTopObject();
    }

    /**
     * Delegates up the parent chain until the root object, whose override returns the flag it was
     * built with.
     */
    protected boolean isModel()
    {
        return getParent().isModel();
    }

    /**
     * Starts at the instance's part itself and follows Element parents; the first PartRef found
     * wins. Without an instance or any PartRef on the chain the result is null.
     */
    public PartRef getPartReference()
    {
        if (mInstance != null)
        {
            AbstractPart part = mInstance.getPart();
            for (Element element = (Element)part; element != null; element = element.getParent())
            {
                if (element instanceof PartRef)
                    return (PartRef)element;
            }

            return null;
        } else
            return null;
    }

    public boolean isAbsent()
    {
        return mAbsent;
    }

    public void setAbsent(boolean absent)
    {
        mAbsent = absent;
    }

    public DataInstance getInstance()
    {
        return mInstance;
    }

    /**
     * Depth-first search in pre-order, matching with equals. A match on a multiple group returns
     * its first entry instead of the group, so callers land on a concrete instance; a group
     * without entries returns itself. A null argument gives null.
     */
    public AbstractDataNodeObject findByDataNode(DN dataNode)
    {
        if (dataNode != null)
        {
            List<AbstractDataNodeObject> children = getChildren();
            if (dataNode.equals(mDataNode))
            {
                if (this instanceof MultipleDataNodeParentObject && !children.isEmpty())
                    return (AbstractDataNodeObject)children.get(0);
                else
                    return this;
            }
            for (AbstractDataNodeObject child : children)
            {
                AbstractDataNodeObject result = child.findByDataNode(dataNode);
                if (result != null)
                    return result;
            }

            return null;
        } else
            return null;
    }

    /**
     * True when this object or any ancestor has a definition with a non-empty ref.
     */
    protected boolean isFromReferencedDefinition()
    {
        AbstractDataNodeObject<DN> nodeWithReferencedDefinition = getNodeWithReferencedDefinition();
        if (nodeWithReferencedDefinition != null)
            return true;
        return false;
    }

    /**
     * Only the parent's referenced-definition state counts here, so an object whose own definition
     * has a ref can still be changed while its children cannot. The root has no parent and is
     * never changeable.
     */
    public boolean canChangeDefinition()
    {
        AbstractDataNodeObject parent = getParent();
        return parent != null && !parent.isFromReferencedDefinition() && !isMetadata() && !isLoopNode();
    }

    /**
     * The counterpart of canChangeDefinition: the parent lies within a referenced definition and
     * the object is not metadata.
     */
    public boolean isDataModelNodeDefinition()
    {
        AbstractDataNodeObject parent = getParent();
        return parent != null && parent.isFromReferencedDefinition() && !isMetadata();
    }

    /**
     * Unlike canChangeDefinition, this object's own ref already blocks it, as do metadata, loop
     * nodes and output settings parameters.
     */
    public boolean canInsertChildDefinition()
    {
        return !(isFromReferencedDefinition() || isMetadata() || isLoopNode()) && !isOutputSettingsParam();
    }

    public String getPath()
    {
        return doGetPath(false, null);
    }

    /**
     * Recurses up to toParent or to the root, whose override returns the empty string, so the
     * topmost name gets a "$" prefix. For root > a > b, b gives "$a.b"; with toParent a it also
     * gives "$a.b", because toParent itself is included. A toParent that is not an ancestor leads
     * to the full path.
     */
    protected String doGetPath(boolean definitionOnly, AbstractDataNodeObject toParent)
    {
        String parentPath = "";
        if (toParent == null || !toParent.equals(this))
            parentPath = mParent.doGetPath(definitionOnly, toParent);

        String name = getName();
        String path = Utils.isEmpty(parentPath) ? "$" + name : parentPath + "." + getName();
        return path;
    }

    public String getDefinitionPath(AbstractDataNodeObject toParent)
    {
        return doGetPath(true, toParent);
    }

    @Override
    public String toString()
    {
        return "DataNode(" + getName() + "=" + getValue() + ")";
    }

    public boolean isMultiple()
    {
        if (mDataNode != null && mDataNode.getDefinition() != null && mDataNode.getDefinition().isMultiple())
            return true;
        return false;
    }

    /**
     * Based on the definition rather than on the child list, so a node whose definition allows
     * children is not a leaf even when it has none.
     */
    public boolean isLeaf()
    {
        return !hasChildren();
    }

    public boolean hasChildren()
    {
        if (mDataNode != null && mDataNode.getDefinition() != null && mDataNode.getDefinition().hasChildren())
            return true;
        return false;
    }

    public boolean isMetadataRoot()
    {
        return mMetadataRoot;
    }

    /**
     * True for the metadata root and for every object below it; the instanceof test also makes a
     * null parent give false.
     */
    public boolean isMetadata()
    {
        AbstractDataNodeObject parent = getParent();
        if (isMetadataRoot() || parent instanceof AbstractDataNodeObject && parent.isMetadata())
            return true;
        else
            return false;
    }

    /**
     * Returns the nearest object, starting with this one, whose definition has a non-empty ref.
     * The root has no node, so a walk that reaches it ends with null.
     */
    public AbstractDataNodeObject<DN> getNodeWithReferencedDefinition()
    {
        if (mDataNode == null)
            return null;

        AbstractDataNodeDef definition = mDataNode.getDefinition();
        AbstractDataNodeObject<DN> result = !Utils.isEmpty(definition.getRef()) ? this : null;
        AbstractDataNodeObject parent = getParent();
        if (result == null && parent != null)
            result = parent.getNodeWithReferencedDefinition();
        return result;
    }
}
