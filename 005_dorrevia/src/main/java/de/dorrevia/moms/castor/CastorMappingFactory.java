/*
 * Builds one shared Castor XMLContext from a mapping file on the classpath, on first use, and
 * hands out a new marshaller or unmarshaller from it on each call. Both getters read the volatile
 * field without locking and call the synchronized builder only while the field is still null.
 */
package de.dorrevia.moms.castor;

import java.net.URL;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;

public class CastorMappingFactory {
    public static final String CASTOR_MAPPING = "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml";

    private static volatile XMLContext configurationXmlCtx = null;

    /**
     * Creates castor XML context for configuration model marshalling and unmarshalling.
     * 
     * @throws Exception
     *           Error creating castor XML context.
     */
    private static synchronized void createConfigurationXmlContext() throws Exception {
        // Checks again under the lock, so a thread that waited while another thread built the
        // context returns without building a second one.
        if (configurationXmlCtx != null) {
            return;
        }

        XMLContext xmlContext = new XMLContext();
        URL mappingURL = CastorMappingFactory.class.getResource(CASTOR_MAPPING);

        Mapping mapping = new Mapping(CastorMappingFactory.class.getClassLoader());
        mapping.loadMapping(mappingURL);
        xmlContext.addMapping(mapping);

        // Castor reads this property to pick its serializer factory, and here it names
        // CastorXMLSerializerFactoryProxy.
        xmlContext.setProperty("org.exolab.castor.xml.serializer.factory",
            CastorXMLSerializerFactoryProxy.class.getName());

        // The context is published only after the mapping and property are set, so a reader of the
        // volatile field never sees a half-built context.
        configurationXmlCtx = xmlContext;
    }

    /**
     * @return Unmarshaller for MOMS configuration model object.
     */
    public static Unmarshaller getConfigurationUnmarshaller() throws Exception {
        if (configurationXmlCtx == null) {
            createConfigurationXmlContext();
        }
        // Each call creates a new unmarshaller from the shared context, so callers do not share
        // unmarshaller state.
        return configurationXmlCtx.createUnmarshaller();
    }

    /**
     * @return Marshaller for MOMS configuration model object.
     */
    public static Marshaller getConfigurationMarshaller() throws Exception {
        if (configurationXmlCtx == null) {
            createConfigurationXmlContext();
        }
        return configurationXmlCtx.createMarshaller();
    }
}
