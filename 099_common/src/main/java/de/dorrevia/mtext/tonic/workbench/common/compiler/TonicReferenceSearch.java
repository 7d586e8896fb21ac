/*
 * Collects the resources that tonic models, tonic templates, page layouts and style collections
 * refer to, by reading those files as XML. The nested Factory builds one instance per dependency
 * indexer. canHandle picks files by the resource type derived from the file name. getXMLHandler
 * then supplies a SAX handler whose startElement maps element and attribute names to the resource
 * type of the target and reports each value it finds through addModelReference. The handler also
 * passes the SAX locator to setLocator as soon as the parser supplies it.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.AbstractContentSourceHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.AbstractModelDependenciesHandler;
import de.dorrevia.mtext.workbench.datadictionary.search.ReferenceSearchHandlerFactory;

import org.eclipse.core.resources.IFile;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TonicReferenceSearch extends AbstractContentSourceHandler {

	public static class Factory implements ReferenceSearchHandlerFactory {
		@Override
		public AbstractContentSourceHandler createHandler(AbstractModelDependenciesHandler dependencyIndexer) {
			return new TonicReferenceSearch(dependencyIndexer);
		}
	}
	
	public TonicReferenceSearch(AbstractModelDependenciesHandler dependencyIndexer) {
		super(dependencyIndexer);
	}

	@Override
	public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType) {
		// The choice depends only on the type derived from the file name; changeType plays no
		// part, so every change type is accepted for the four listed types.
		ResourceType rt = ResourceType.fromFilename(source.getName());
		if (rt == ResourceType.TONIC_MODEL ||
			rt == ResourceType.TONIC_TEMPLATE ||
			rt == ResourceType.PAGE_LAYOUT ||
			rt == ResourceType.STYLE_COLLECTION)
			return true;
		
		return false;
	}

	@Override
	public DefaultHandler getXMLHandler() {
		return new ContentXMLHandler();
	}

	@Override
	public boolean isXMLBased() {
		return true;
	}
	
	private class ContentXMLHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// This test runs before the switch, so any element whose name ends in "PartRef" is
			// read only for its uri attribute and never reaches the cases below. qName is the
			// qualified name, so a namespace prefix stays part of it and would stop an exact case
			// such as "Image" from matching.
			if (qName.endsWith("PartRef"))
			{
				checkAttribute(attributes, "uri", ResourceType.TONIC_MODEL);
			}
			else switch (qName)
			{
			case "Provisioning":
				checkAttribute(attributes, "dataMapping", ResourceType.DATA_MAPPING);
				break;
			case "ParamDef":
				checkAttribute(attributes, "ref", ResourceType.DATA_MODEL);
				checkAttribute(attributes, "dataMappingRef", ResourceType.DATA_MAPPING);
				checkAttribute(attributes, "dataSourceDefinitionRef", ResourceType.DATA_SOURCE);
				break;
			// These six element names all share one rule: their parentRef attribute points to
			// another page layout.
			case "DefaultPageLayout":
			case "PageLayout":
			case "PageLayouts":
			case "First":
			case "Front":
			case "Back":
				checkAttribute(attributes, "parentRef", ResourceType.PAGE_LAYOUT);
				break;
			case "DataNodeDef":
				checkAttribute(attributes, "ref", ResourceType.DATA_MODEL);
				break;
			case "Image":
				checkAttribute(attributes, "uri", ResourceType.IMAGE);
				break;
			}
		}
		
		private void checkAttribute(Attributes attributes, String attrName, ResourceType rt)
		{
			// An absent attribute yields null and is skipped, but an empty value is still reported
			// as a reference.
			String ref = attributes.getValue(attrName);
			if (ref != null)
				addModelReference(rt, ref);
		}
		
		@Override
		public void setDocumentLocator(Locator locator) {
			super.setDocumentLocator(locator);
			// The locator is forwarded as well as stored by the superclass, so the outer class can
			// read positions while elements are reported.
			setLocator(locator);
		}
	}

}
