/*
 * Exposes document attributes as a data provider tree under the root name "Attribute". Each
 * createDataProvider call builds a new AttributesDataProvider, which reads the attribute list from
 * the DocumentAttributesProvider once in its constructor. It adds one AttributeNodeDataProvider
 * child per attribute, carrying the attribute's string value and, for list attributes, one "value"
 * child per list element.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.DocumentAttributesProvider;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttributeDataProviderFactory implements DataProviderFactory {

    private static final String ROOT_ATTRIBUTE_NODE_NAME = "Attribute";

    private final DocumentAttributesProvider mDocumentAttributesProvider;

    public AttributeDataProviderFactory(DocumentAttributesProvider documentAttributesProvider) {
        this.mDocumentAttributesProvider = documentAttributesProvider;
    }

	@Override
	public String getName() {
        return ROOT_ATTRIBUTE_NODE_NAME;
	}

    @Override
    public DataProvider createDataProvider() {
        // Passes false so the root registers no sub provider factories; its children come only
        // from the attributes read in the constructor, and later attribute changes show only in a
        // newly created provider.
        final AttributesDataProvider result = new AttributesDataProvider(ROOT_ATTRIBUTE_NODE_NAME,
                this.mDocumentAttributesProvider, false);
        return result;
    }

    private static class AttributesDataProvider extends ComplexDataProvider implements KeywordValidator {

        private final DocumentAttributesProvider mDocumentAttributesProvider;

        private AttributesDataProvider(String name,
                DocumentAttributesProvider documentAttributesProvider, boolean registerFactories) {
            super(name, registerFactories);
            this.mDocumentAttributesProvider = documentAttributesProvider;
            final Iterator<ExtendedDocumentUserInformation.Attribute> attrs = this.mDocumentAttributesProvider.listAttributes();
            while (attrs.hasNext()) {
                final ExtendedDocumentUserInformation.Attribute next = attrs.next();
                // The name from DataModelNodeNameMatcher serves both as the child's own name and,
                // upper-cased by addSubProvider, as its lookup key.
                addAttributeNode(DataModelNodeNameMatcher.toDataModelNodeNameWithoutDot(next
                        .getFullName()), next.getValueAsString(), next.getListValue());
            }
        }

        private ComplexDataProvider addAttributeNode(String name, String value, List<String> listVal) {
            AttributeNodeDataProvider child =
                    new AttributeNodeDataProvider(name, value, listVal);
            addSubProvider(name, child);
            return child;
        }

        @Override
        public String getValue() {
            return "";
        }

        @Override
        public boolean isKeywordValid(String key) {
            ArrayList<DataProvider> subProviderList = getSubProviderList();
            for (DataProvider dataProvider : subProviderList) {
                String name = dataProvider.getName().toLowerCase();
                // A key is valid when it equals a child name ignoring case, or when a child name
                // starts with the key and the next character is a dot; for example key "addr" is
                // accepted for a child named "addr.street" but not for "address".
                if (name.equalsIgnoreCase(key)
                        || (name.startsWith(key.toLowerCase()) && name.charAt(key.length()) == '.'))
                    return true;
            }
            return false;
        }
    }

    public static class AttributeNodeDataProvider extends ComplexDataProvider {

        private String mValue;

        protected AttributeNodeDataProvider(String name, String value, List<String> listVal) {
            super(name);
            this.mValue = value;
            if (listVal != null) {
                for (final String el : listVal) {
                    // Element providers go only into the positional list, not the name map, so
                    // count() and get(int) see them while count("value") and get("value", i) do
                    // not.
                    getSubProviderList().add(new SimpleDataProvider("value") {
                        @Override
                        public String getValue() {
                            return el;
                        }
                    });
                }
            }
        }

        @Override
        public String getValue() {
            return mValue;
        }

    }
}
