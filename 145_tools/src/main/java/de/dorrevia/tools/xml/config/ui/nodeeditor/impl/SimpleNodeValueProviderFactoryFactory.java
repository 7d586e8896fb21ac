package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProviderFactoryFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.extension.ConditionNodeValueProviderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.extension.ExtensionNodeValueProviderFactory;

/**
 * This implementation of {@link INodeValueProviderFactoryFactory} provides some simple factories
 * for the most constant editor ids and as fallback a simple default factory.
 * 
 */
public class SimpleNodeValueProviderFactoryFactory implements INodeValueProviderFactoryFactory
{
    /**
     * Editor ids are matched exactly and case-sensitively.
     */
    public static final String EXTENSION_EDITOR_ID = "extension";
    public static final String CONDITION_EDITOR_ID = "condition";
    public static final String COMPOUND_EDITOR_ID = "compound";
    public static final String NODE_EXIST_EDITOR_ID = "nodeExist";

    /**
     * Private singleton constructor
     */
    private SimpleNodeValueProviderFactoryFactory()
    {
        // private singleton constructor
    }

    /**
     * The constructor must not use the factory constants below. They are still null when this
     * instance is created during class initialisation.
     */
    private final static SimpleNodeValueProviderFactoryFactory instance = new SimpleNodeValueProviderFactoryFactory();

    /**
     * Return only instance of this class
     * 
     * @return only instance of this class
     */
    public static SimpleNodeValueProviderFactoryFactory getInstance()
    {
        return instance;
    }

    /**
     * Each factory is looked up once, when the class is initialised, and the same instance is
     * returned on every call.
     */
    private final static INodeValueProviderFactory DEFAULT_FACTORY = DefaultNodeValueProviderFactory.getInstance();
    private final static INodeValueProviderFactory EXTENSION_FACTORY = ExtensionNodeValueProviderFactory.getInstance();
    private final static INodeValueProviderFactory CONDITION_FACTORY = ConditionNodeValueProviderFactory.getInstance();
    private final static INodeValueProviderFactory COMPOUND_FACTORY = CompoundNodeValueProviderFactory.getInstance();
    private final static INodeValueProviderFactory NODE_EXIST_FACTORY = NodeExistValueProviderFactory.getInstance();

    /**
     * {@inheritDoc}
     */
    @Override
    public INodeValueProviderFactory getFactory(String editorId)
    {
        // The ids are distinct, so at most one check matches and their order does not matter. A
        // null or unknown id gives the default factory.
        if (isExtension(editorId))
        {
            // use special factory for extension editor
            return EXTENSION_FACTORY;
        }
        if (isCondition(editorId))
        {
            // use special factory for condition editor
            return CONDITION_FACTORY;
        }
        if (isCompound(editorId))
        {
            // use special factory for compound editor
            return COMPOUND_FACTORY;
        }
        if (isNodeExist(editorId))
        {
            // use special factory for nodeExist editor
            return NODE_EXIST_FACTORY;
        }
        // use default factory for all other cases
        return DEFAULT_FACTORY;
    }

    /**
     * Return true if the specified editorId is the editor id of an extension editor, otherwise false
     * 
     * @param editorId
     *            the editor id to be checked
     * @return true if the specified editorId is the editor id of an extension editor, otherwise false
     */
    public static boolean isExtension(String editorId)
    {
        // Calling equals on the constant makes a null id return false instead of throwing.
        return EXTENSION_EDITOR_ID.equals(editorId);
    }

    /**
     * Return true if the specified editorId is the editor id of an condition editor, otherwise false
     * 
     * @param editorId
     *            the editor id to be checked
     * @return true if the specified editorId is the editor id of an condition editor, otherwise false
     */
    public static boolean isCondition(String editorId)
    {
        return CONDITION_EDITOR_ID.equals(editorId);
    }
    
    /**
     * Return true if the specified editorId is the editor id of an compound editor, otherwise false
     * 
     * @param editorId
     *            the editor id to be checked
     * @return true if the specified editorId is the editor id of an compound editor, otherwise false
     */
    public static boolean isCompound(String editorId)
    {
        return COMPOUND_EDITOR_ID.equals(editorId);
    }
    
    /**
     * Return true if the specified editorId is the editor id of an nodeExist editor, otherwise false
     * 
     * @param editorId the editor id to be checked
     * @return true if the specified editorId is the editor id of an nodeExist editor, otherwise false
     */
    public static boolean isNodeExist(String editorId)
    {
        return NODE_EXIST_EDITOR_ID.equals(editorId);
    }
}
