/*
 * Runs DocumentDataBindingLoader on a DocumentDataBinding made by a dynamic proxy, so it is a
 * plain binding and not a TypedDocumentDataBinding. The test checks that the data provider of the
 * binding's single data source lands in the EmbeddedObjects under the source's name. The proxy
 * answers five methods by name and returns null for any other.
 */
package de.dorrevia.mtext.format.dataprovider;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.format.config.GlobalSettings;

class DocumentDataBindingLoaderTest {

    @Test
    void untypedDataBindingExecutes() throws Exception {
        // The anonymous subclass fixes the value at 42, but the test checks only the provider's
        // identity.
        DataProvider customer = new SimpleDataProvider("Customer") {
            public String getValue() {
                return "42";
            }
        };
        DataSource source = new DataSource() {
            public DataProvider getDataProvider() {
                return customer;
            }
        };
        // A binding that is no TypedDocumentDataBinding, with one data source and no mappings.
        DocumentDataBinding binding = (DocumentDataBinding) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DocumentDataBinding.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getTemplateType" -> DocumentType.CLASSIC;
                    case "getFullName" -> "\\library\\Sales\\Offer";
                    case "getDataSourceNames" -> List.of("Customer").iterator();
                    case "getDataSource" -> source;
                    // An empty mappings array gives the loader nothing to map, so only the data
                    // source is carried over.
                    case "getMappingsArray" -> new DataMapping[0];
                    default -> null;
                });
        EmbeddedObjects objects = new EmbeddedObjects();

        // Apart from the binding and objects, the arguments are null, false or a default
        // GlobalSettings.
        new DocumentDataBindingLoader(null).executeDocumentDataBinding(binding, objects, false, null, null,
                new GlobalSettings(), false, false, false);

        // assertSame demands the very provider instance, not an equal one.
        assertSame(customer, objects.getDataProvider("Customer"));
    }
}
