// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReference;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ObjectMarshaller;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Owner of extension configurations (a stack, an extension pack, the common stack extensions or
 * the overrides of a pack reference). Maps each extension configuration object to its wrapper.
 */
public abstract class AbstractExtensionOwner extends AbstractMomsConfigurationObject
{
    /**
     * Full class names of the extensions that get wrappers on load; they are compared ignoring
     * case, and any other class name is skipped.
     */
    private static final String MARKING_EXTENSION = "de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension";
    private static final String IMAGE_EXTENSION = "de.dorrevia.moms.server.stack.extension.extensions.ImageExtension";
    private static final String DOC_MODIFIER_EXTENSION = "de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension";

    /**
     * Insertion-ordered, keyed by the extension configuration object (the AnyNode for loaded
     * extensions), so every "first wrapper" search below finds the earliest one added; lookups
     * depend on that object's equals and hashCode.
     */
    protected Map<Object, AbstractConfigurationWrapper> mConfigurationWrappers = new LinkedHashMap<Object, AbstractConfigurationWrapper>();
    /**
     * The current marking and modification wrappers are set by the first matching load or lazily
     * by the getters below; none of the methods shown clears them.
     */
    protected MarkingConfigurationWrapper mCurrentMarkingConfigurationWrapper;
    protected ModificationConfigurationWrapper mCurrentModificationConfigurationWrapper;
    /** Serialized pack references by the id given at the last save. */
    protected Map<Integer, Document> mDocumentMap = new HashMap<Integer, Document>();
    /** Id a pack reference had before the last save, by the id given then. */
    protected Map<Integer, Integer> mIdMap = new HashMap<Integer, Integer>();

    public AbstractExtensionOwner(MomsConfigurationHandler handler)
    {
        super(handler);
    }

    public abstract List<ExtensionConfiguration> getExtensionConfigurations();

    protected abstract List<ExtensionPackReference> getExtensionPackReferences();

    public abstract String getIdentifier();

    public abstract MarkingConfigurationWrapper createMarkingConfigurationWrapper(String name, boolean autoCreated);

    public abstract ModificationConfigurationWrapper createModificationConfigurationWrapper(String name, boolean autoCreated);

    public abstract ImageConfigurationWrapper createImageConfigurationWrapper(ImageExtensionConfiguration configuration);

    public abstract void removeMarkingConfigurationWrapper(MarkingConfigurationWrapper markingConfigurationWrapper);

    public abstract void removeModificationConfigurationWrapper(ModificationConfigurationWrapper modificationConfigurationWrapper);

    public abstract void removeImageConfigurationWrapper(ImageConfigurationWrapper imageConfigurationWrapper);

    public abstract void addConfigurationWrapper(AbstractConfigurationWrapper configurationWrapper, Object extensionConfiguration, String className);

    public Map<Object, AbstractConfigurationWrapper> getConfigurationWrappers()
    {
        return mConfigurationWrappers;
    }

    /** Returns the extension configuration object the wrapper is kept under, or null. */
    public Object getConfigurationParent(AbstractConfigurationWrapper configurationWrapper)
    {
        // Linear scan that returns the key of the first entry whose wrapper equals the argument.
        for (Map.Entry<Object, AbstractConfigurationWrapper> entry : mConfigurationWrappers.entrySet())
        {
            if (entry.getValue().equals(configurationWrapper))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Returns the extension whose configuration is wrapped by the given wrapper, or null. */
    public ExtensionConfiguration getExtension(AbstractConfigurationWrapper configurationWrapper)
    {
        // Walks the extensions in list order, skips those without a configuration object, and
        // matches by looking that object up in the wrapper map.
        for (ExtensionConfiguration ec : getExtensionConfigurations())
        {
            Object o = ec.getExtensionConfiguration();
            if (o != null && configurationWrapper.equals(mConfigurationWrappers.get(o)))
            {
                return ec;
            }
        }
        return null;
    }

    /** 1-based position of the wrapper's extension among the owner's extensions; 0 if not found. */
    public int getConfigurationWrapperIndex(AbstractConfigurationWrapper configurationWrapper)
    {
        // The counter grows before the test, so positions are 1-based: with three extensions, a
        // match on the second returns 2; 0 is left free to mean not found.
        int index = 0;
        for (ExtensionConfiguration ec : getExtensionConfigurations())
        {
            index++;
            Object o = ec.getExtensionConfiguration();
            if (o != null && configurationWrapper.equals(mConfigurationWrappers.get(o)))
            {
                return index;
            }
        }
        return 0;
    }

    public MarkingConfigurationWrapper getCurrentMarkingConfigurationWrapper()
    {
        return mCurrentMarkingConfigurationWrapper;
    }

    public void setCurrentMarkingConfigurationWrapper(MarkingConfigurationWrapper wrapper)
    {
        mCurrentMarkingConfigurationWrapper = wrapper;
    }

    public ModificationConfigurationWrapper getCurrentModificationConfigurationWrapper()
    {
        return mCurrentModificationConfigurationWrapper;
    }

    public void setCurrentModificationConfigurationWrapper(ModificationConfigurationWrapper wrapper)
    {
        mCurrentModificationConfigurationWrapper = wrapper;
    }

    /** The current marking configuration; else the first one, created (auto) if create is set. */
    public MarkingConfigurationWrapper getMarkingConfigurationWrapper(boolean create)
    {
        // The cached value is returned as is once set; only a null current wrapper triggers a
        // search, and with create set it can add an auto-created one.
        if (mCurrentMarkingConfigurationWrapper == null)
        {
            mCurrentMarkingConfigurationWrapper = findMarkingConfigurationWrapper(create);
        }
        return mCurrentMarkingConfigurationWrapper;
    }

    public ModificationConfigurationWrapper getModificationConfigurationWrapper(boolean create)
    {
        if (mCurrentModificationConfigurationWrapper == null)
        {
            mCurrentModificationConfigurationWrapper = findModificationConfigurationWrapper(create);
        }
        return mCurrentModificationConfigurationWrapper;
    }

    /**
     * Takes the first marking wrapper in insertion order; when there is none and create is set,
     * the subclass factory is asked for one with an empty name and autoCreated true.
     */
    protected MarkingConfigurationWrapper findMarkingConfigurationWrapper(boolean create)
    {
        for (AbstractConfigurationWrapper wrapper : mConfigurationWrappers.values())
        {
            if (wrapper instanceof MarkingConfigurationWrapper)
            {
                return (MarkingConfigurationWrapper) wrapper;
            }
        }
        return create ? createMarkingConfigurationWrapper("", true) : null;
    }

    protected ModificationConfigurationWrapper findModificationConfigurationWrapper(boolean create)
    {
        for (AbstractConfigurationWrapper wrapper : mConfigurationWrappers.values())
        {
            if (wrapper instanceof ModificationConfigurationWrapper)
            {
                return (ModificationConfigurationWrapper) wrapper;
            }
        }
        return create ? createModificationConfigurationWrapper("", true) : null;
    }

    /** Creates the wrapper for a marking, image or document modifier extension read from the document. */
    protected void loadExtensionConfiguration(ExtensionConfiguration extension)
    {
        // Only configurations held as a Castor AnyNode and carrying a class name are wrapped;
        // others are skipped silently.
        Object node = extension.getExtensionConfiguration();
        String className = extension.getClassName();
        if (!(node instanceof AnyNode) || className == null)
        {
            return;
        }
        try
        {
            // Conversion or deserialization can throw; the exception is logged with its message
            // and the extension stays without a wrapper.
            Element element = AnyNodeToElement.getElement(node);
            AbstractConfigurationWrapper wrapper = null;
            if (className.equalsIgnoreCase(MARKING_EXTENSION))
            {
                MarkingConfigurationWrapper marking = new MarkingConfigurationWrapper(
                        ObjectMarshaller.deserializeMarkingConfiguration(element), this, mHandler, false);
                // The first marking configuration loaded becomes current; later ones do not
                // replace it.
                if (mCurrentMarkingConfigurationWrapper == null)
                {
                    mCurrentMarkingConfigurationWrapper = marking;
                }
                wrapper = marking;
            }
            else if (className.equalsIgnoreCase(IMAGE_EXTENSION))
            {
                // Image wrappers are stored in the map but there is no current image wrapper to
                // set.
                wrapper = new ImageConfigurationWrapper(
                        ObjectMarshaller.deserializeImageConfiguration(element), mHandler, this, false);
            }
            else if (className.equalsIgnoreCase(DOC_MODIFIER_EXTENSION))
            {
                ModificationConfigurationWrapper modification = new ModificationConfigurationWrapper(
                        ObjectMarshaller.deserializeDocModifierConfiguration(element), mHandler, this, false);
                if (mCurrentModificationConfigurationWrapper == null)
                {
                    mCurrentModificationConfigurationWrapper = modification;
                }
                wrapper = modification;
            }
            // An unrecognised class name leaves wrapper null, so nothing is added for that
            // extension.
            if (wrapper != null)
            {
                wrapper.setName(extension.getName());
                // Keyed by the same node object that getExtensionConfiguration returns, which lets
                // getExtension and saveConfigurations find this wrapper again.
                mConfigurationWrappers.put(node, wrapper);
            }
        }
        catch (ExtensionException | ConfigurationException e)
        {
            CommonPlugin.logError(getClass(), e.getMessage());
        }
    }

    /** First free name of the form simple class name plus number, e.g. "MarkingExtension1". */
    protected String generateStackExtensionName(String className)
    {
        // Counts up from 1 until a name is free, so gaps are reused: with "MarkingExtension2"
        // taken but not "MarkingExtension1", the result is "MarkingExtension1".
        String base = ExtensionConfiguration.getExtensionSimpleClassName(className);
        int i = 1;
        while (isExtensionNameUsed(base + i))
        {
            i++;
        }
        return base + i;
    }

    private boolean isExtensionNameUsed(String name)
    {
        // The comparison ignores case, so "markingextension1" blocks "MarkingExtension1"; an
        // extension with a null name never matches.
        for (ExtensionConfiguration ec : getExtensionConfigurations())
        {
            if (name.equalsIgnoreCase(ec.getName()))
            {
                return true;
            }
        }
        return false;
    }

    protected StackExtension createStackExtension(Object extensionConfiguration, String name, String className)
    {
        // The new extension is only built here; adding it to an owner's list is left to the
        // caller.
        StackExtension extension = new StackExtension();
        extension.setName(name);
        extension.setClassName(className);
        extension.setExtensionConfiguration(extensionConfiguration);
        return extension;
    }

    /**
     * Gives each extension and pack reference a new id, written as tmpDomNodeId when the
     * configuration is marshalled; the serialized pack references are kept under that id.
     */
    public void updateExtensionConfigurationIds()
    {
        // Every extension receives a fresh id from the handler, which saveConfigurations later
        // matches against the marshalled tmpDomNodeId.
        for (ExtensionConfiguration ec : getExtensionConfigurations())
        {
            ec.setId(mHandler.generateNewId());
        }
        // Cleared first, so both maps describe only the latest call.
        mDocumentMap.clear();
        mIdMap.clear();
        for (ExtensionPackReference ref : getExtensionPackReferences())
        {
            int id = mHandler.generateNewId();
            // Maps the new id back to the old one: a reference with id 5 that gets 12 stores 12→5;
            // one without an id that gets 13 stores 13→13.
            mIdMap.put(id, ref.getId() != null ? ref.getId() : id);
            ref.setId(id);
            // The reference object itself is the map key here; a reference with no wrapper only
            // gets its new id and no stored document.
            AbstractConfigurationWrapper wrapper = mConfigurationWrappers.get(ref);
            if (wrapper == null)
            {
                continue;
            }
            try
            {
                // A failure for one reference is logged and the loop goes on with the next; a null
                // serialization leaves no entry in the document map.
                String xml = wrapper.serializeConfiguration();
                if (xml != null)
                {
                    mDocumentMap.put(id, DOMUtils.loadDocument(new StringReader(xml), Boolean.TRUE));
                }
            }
            catch (Exception e)
            {
                CommonPlugin.logError(getClass(), e.getMessage());
            }
        }
    }

    /**
     * Flattens the markings of all marking configurations, in the map's insertion order.
     */
    public List<MarkingWrapper> getAllMarkingWrappers()
    {
        List<MarkingWrapper> result = new ArrayList<MarkingWrapper>();
        for (AbstractConfigurationWrapper wrapper : mConfigurationWrappers.values())
        {
            if (wrapper instanceof MarkingConfigurationWrapper)
            {
                result.addAll(((MarkingConfigurationWrapper) wrapper).getMarkingWrappers());
            }
        }
        return result;
    }

    /**
     * Unlike the marking and modification lists, this returns the image configuration wrappers
     * themselves, not their contents.
     */
    public List<ImageConfigurationWrapper> getAllImageWrappers()
    {
        List<ImageConfigurationWrapper> result = new ArrayList<ImageConfigurationWrapper>();
        for (AbstractConfigurationWrapper wrapper : mConfigurationWrappers.values())
        {
            if (wrapper instanceof ImageConfigurationWrapper)
            {
                result.add((ImageConfigurationWrapper) wrapper);
            }
        }
        return result;
    }

    public List<ModificationWrapper> getAllModificationWrappers()
    {
        List<ModificationWrapper> result = new ArrayList<ModificationWrapper>();
        for (AbstractConfigurationWrapper wrapper : mConfigurationWrappers.values())
        {
            if (wrapper instanceof ModificationConfigurationWrapper)
            {
                result.addAll(((ModificationConfigurationWrapper) wrapper).getModificationWrappers());
            }
        }
        return result;
    }

    /**
     * Writes the wrapped configuration into the marshalled extension node carrying the given id.
     * Returns true if this owner holds that extension.
     */
    public boolean saveConfigurations(Node idNode, Node extensionNode)
    {
        // Ids are compared as text with the node's value, e.g. an id of 12 matches "12";
        // extensions without an id never match.
        for (ExtensionConfiguration ec : getExtensionConfigurations())
        {
            if (ec.getId() == null || !ec.getId().toString().equals(idNode.getNodeValue()))
            {
                continue;
            }
            AbstractConfigurationWrapper wrapper = mConfigurationWrappers.get(ec.getExtensionConfiguration());
            if (wrapper != null)
            {
                try
                {
                    Document document = extensionNode.getOwnerDocument();
                    // The wrapper's XML is parsed into its own document, so the root must be
                    // imported deep into the target document before it can be attached.
                    Element configuration = DOMUtils.loadDocument(new StringReader(wrapper.serializeConfiguration()), Boolean.TRUE).getDocumentElement();
                    Node imported = document.importNode(configuration, true);
                    if (wrapper.getNameSpaceUri() != null)
                    {
                        // Moves the imported element into the wrapper's namespace while keeping
                        // its local name; without a namespace URI it stays as parsed.
                        imported = document.renameNode(imported, wrapper.getNameSpaceUri(), imported.getLocalName());
                    }
                    // Reuses an existing ExtensionConfiguration child or creates one in the
                    // extension node's namespace.
                    Node container = findChild(extensionNode, "ExtensionConfiguration");
                    if (container == null)
                    {
                        container = extensionNode.appendChild(document.createElementNS(
                                extensionNode.getNamespaceURI(), "ExtensionConfiguration"));
                    }
                    // Emptied first so the container ends up holding only the freshly serialized
                    // configuration.
                    while (container.getFirstChild() != null)
                    {
                        container.removeChild(container.getFirstChild());
                    }
                    container.appendChild(imported);
                }
                catch (Exception e)
                {
                    CommonPlugin.logError(getClass(), e.getMessage());
                }
            }
            // Returns true once the id matched, even when there was no wrapper or serialization
            // failed, so the caller treats the extension as belonging to this owner.
            return true;
        }
        // No extension of this owner carries the id, so it belongs to another owner.
        return false;
    }

    private static Node findChild(Node parent, String localName)
    {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            // Falls back to the node name for nodes created without namespace support, whose local
            // name is null; only direct element children are checked.
            String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
            if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(name))
            {
                return child;
            }
        }
        return null;
    }
}
