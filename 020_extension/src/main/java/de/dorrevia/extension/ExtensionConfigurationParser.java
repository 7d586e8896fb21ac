/*
 * Turns an extension configuration element into an ExtensionConfiguration by reading a class-name
 * attribute and loading that class. Subclasses pass the attribute name to
 * parseExtensionConfiguration and may override getExtensionClassLoader to change how a name
 * becomes a class. The default lookup uses the current thread's context class loader. Loading
 * failures, including runtime exceptions, are rewrapped as ExtensionException with the class name
 * in the message.
 */
package de.dorrevia.extension;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class enabling the parsing of extension configurations.
 *
 */
public abstract class ExtensionConfigurationParser
{

    protected interface ExtensionClassLoader
    {
        Class getExtensionClass(String aClassName) throws ClassNotFoundException;
    }

    protected class DefaultExtensionClassLoader implements ExtensionClassLoader
    {
        public Class getExtensionClass(String aClassName) throws ClassNotFoundException
        {
            // The context loader is fetched on every call, so which classes can be found depends
            // on the thread doing the parsing.
            return Thread.currentThread().getContextClassLoader().loadClass(aClassName);
        }
    }

    /**
     * A new default loader is returned on each call; overriding this method replaces the class
     * lookup used by parseExtensionConfiguration.
     */
    protected ExtensionClassLoader getExtensionClassLoader()
    {
        return new DefaultExtensionClassLoader();
    }

    /**
     * A null element yields null rather than an error, so callers must handle an absent
     * configuration themselves.
     */
    protected ExtensionConfiguration parseExtensionConfiguration(Element aExtensionConfiguration, String aClassAttributeName)
            throws ExtensionException
    {
        if (aExtensionConfiguration == null)
        {
            return null;
        }

        if (aExtensionConfiguration.getAttributes() == null)
        {
            throw new ExtensionException("Extension configration element doesn't have required attribute '" + aClassAttributeName
                    + "' with name of extension class.");
        }

        Node classAttribute = aExtensionConfiguration.getAttributes().getNamedItem(aClassAttributeName);
        String extClassName = classAttribute == null ? null : classAttribute.getNodeValue();
        // A missing attribute and an empty value such as class="" are rejected alike, with the
        // same message as an element that has no attributes.
        if (extClassName == null || extClassName.length() == 0)
        {
            throw new ExtensionException("Extension configration element doesn't have required attribute '" + aClassAttributeName
                    + "' with name of extension class.");
        }

        Class extClass;
        try
        {
            extClass = getExtensionClassLoader().getExtensionClass(extClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new ExtensionException("Class defined as ExtensionClass not found [class=" + extClassName + "]", e);
        }
        catch (RuntimeException e)
        {
            throw new ExtensionException("Caught a runtime exception when loading the class defined as ExtensionClass [class="
                    + extClassName + "]", e);
        }

        // The whole element is kept, not just the class attribute, so its other content stays
        // available with the class.
        ExtensionConfiguration result = new ExtensionConfiguration(extClass, aExtensionConfiguration);

        return result;
    }

}
