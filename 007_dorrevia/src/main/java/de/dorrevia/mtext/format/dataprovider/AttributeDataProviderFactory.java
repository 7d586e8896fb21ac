/*
 * Exposes the document's attributes as a data-provider tree under the root name "Attribute". Each
 * createDataProvider call builds a fresh AttributesDataProvider, which reads every attribute from
 * the DocumentAttributesProvider once, in its constructor. It adds one AttributeNodeDataProvider
 * child per attribute, named by DataModelNodeNameMatcher.toDataModelNodeNameWithoutDot. An
 * attribute node returns the attribute's string value and holds one "value" child per list
 * element, and the root answers keyword checks against its children's names.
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

	public String getName() {
		return ROOT_ATTRIBUTE_NODE_NAME;
	}

	public DataProvider createDataProvider() {
		// Passing false registers no sub-provider factories, so the root's children are only the
		// attribute nodes added in the constructor.
		ComplexDataProvider result = new AttributesDataProvider(ROOT_ATTRIBUTE_NODE_NAME,
				this.mDocumentAttributesProvider, false);
		return result;
	}

	private static class AttributesDataProvider extends ComplexDataProvider implements KeywordValidator {
		private final DocumentAttributesProvider mDocumentAttributesProvider;

		private AttributesDataProvider(String name, DocumentAttributesProvider documentAttributesProvider,
				boolean registerFactories) {
			super(name, registerFactories);
			this.mDocumentAttributesProvider = documentAttributesProvider;
			Iterator<ExtendedDocumentUserInformation.Attribute> attrs = this.mDocumentAttributesProvider
					.listAttributes();
			while (attrs.hasNext()) {
				ExtendedDocumentUserInformation.Attribute next = attrs.next();
				this.addAttributeNode(DataModelNodeNameMatcher.toDataModelNodeNameWithoutDot(next.getFullName()),
						next.getValueAsString(), next.getListValue());
			}
		}

		private ComplexDataProvider addAttributeNode(String name, String value, List<String> listVal) {
			ComplexDataProvider child;
			AttributeNodeDataProvider attributeNodeDataProvider = new AttributeNodeDataProvider(name, value, listVal);
			this.addSubProvider(name, attributeNodeDataProvider);
			child = attributeNodeDataProvider;
			return child;
		}

		@Override
		public String getValue() {
			return "";
		}

		@Override
		public boolean isKeywordValid(String key) {
			final ArrayList<DataProvider> subProviderList = this.getSubProviderList();
			for (final DataProvider dataProvider : subProviderList) {
				final String name = dataProvider.getName().toLowerCase();
				// Matches a child named like the key, ignoring case, or one whose name continues
				// the key with a dot: key "doc" accepts a child "doc.title".
				if (name.equalsIgnoreCase(key) || (name.startsWith(key.toLowerCase()) && name.charAt(key.length()) == '.')) {
					return true;
				}
			}
			return false;
		}
	}

	public static class AttributeNodeDataProvider extends ComplexDataProvider {
		private String mValue;

		protected AttributeNodeDataProvider(String name, String value, List<String> listVal) {
			super(name, true);
			this.mValue = value;
			if (listVal != null) {
				for (final String el : listVal) {
					// List elements go straight into the ordered list and not the name map, so
					// count(), get(int) and iterator() reach them, but get("value", i) and
					// count("value") do not.
					this.getSubProviderList().add(new SimpleDataProvider("value") {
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
			return this.mValue;
		}
	}

}
