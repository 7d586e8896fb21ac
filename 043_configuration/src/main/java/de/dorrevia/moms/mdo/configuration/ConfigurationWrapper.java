package de.dorrevia.moms.mdo.configuration;

import jakarta.xml.bind.Binder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * An M/OMS DO configuration object read with JAXB, together with the binder that links each of
 * its objects to the XML node it was read from.
 */
public class ConfigurationWrapper
{
    private final Object object;

    private final Binder<Node> binder;

    private ConfigurationWrapper(Object object, Binder<Node> binder)
    {
        this.object = object;
        this.binder = binder;
    }

    /**
     * Reads the node (a document or element) as an object of the given model class.
     */
    public static ConfigurationWrapper load(Node node, Class<?> modelClass) throws ConfigurationException
    {
        try
        {
            Binder<Node> binder = JAXBContext.newInstance(modelClass).createBinder();
            Object object = binder.unmarshal(node);
            if (object instanceof JAXBElement)
            {
                object = ((JAXBElement<?>) object).getValue();
            }
            return new ConfigurationWrapper(object, binder);
        }
        catch (JAXBException e)
        {
            throw new ConfigurationException("Error reading " + modelClass.getSimpleName() + ": " + e, e);
        }
    }

    /**
     * Parses the XML bytes and reads them as an object of the given model class.
     */
    public static ConfigurationWrapper load(byte[] data, Class<?> modelClass) throws ConfigurationException
    {
        Node document;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Error parsing " + modelClass.getSimpleName() + " XML: " + e, e);
        }
        return load(document, modelClass);
    }

    public Object getObject()
    {
        return object;
    }

    public Binder<Node> getBinder()
    {
        return binder;
    }
}
