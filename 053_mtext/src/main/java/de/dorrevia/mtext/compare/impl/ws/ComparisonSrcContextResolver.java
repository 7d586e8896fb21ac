package de.dorrevia.mtext.compare.impl.ws;

import de.dorrevia.mtext.compare.impl.ComparatorFactory;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;
import java.util.List;

/**
 * This context resolver adds the types of the registered {@link ComparisonSource} objects to the known
 * classes of the marshaller/unmarshaller.
 */
@Provider
public class ComparisonSrcContextResolver implements ContextResolver<JAXBContext> {
    @Override
    public JAXBContext getContext(Class<?> type) {
        ComparatorFactory comparatorFactory = ComparatorFactory.getInstance();

        try {
            List<Class<?>> types = new ArrayList<>();

            // add the requested type
            types.add(type);

            // add the supported comparison source types
            types.addAll(comparatorFactory.getComparisonSourcesClasses());

            // A new context is built on every call. The requested type comes first, followed by
            // every registered comparison source class, so those source types can be marshalled
            // and unmarshalled with it.
            return JAXBContext.newInstance(types.toArray(new Class[types.size()]));
        } catch (JAXBException e) {
            // getContext cannot declare the checked JAXBException, so it is wrapped in an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
