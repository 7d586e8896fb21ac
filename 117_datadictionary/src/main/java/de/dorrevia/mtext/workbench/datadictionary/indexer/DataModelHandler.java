/*
 * Collects references from a data model file during a SAX parse. Each Node element that has a ref
 * attribute adds a data model reference straight away. Text inside a script element is buffered
 * from its start tag to its end tag and then passed line by line to the inherited JavaScript
 * reference scan. Every one of those lines is tagged with the line where the script element began.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import org.eclipse.core.resources.IFile;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataModelHandler extends AbstractContentSourceHandler implements SourceParserHandler
{

	public DataModelHandler(AbstractModelDependenciesHandler dependencyIndexer)
	{
		super(dependencyIndexer);
	}

	@Override
	public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType)
	{
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(source);
		// Accepted only for files of the data model workbench type.
		return WorkbenchResourceType.DATA_MODEL.equals(resourceType);
	}

	@Override
	public DefaultHandler getXMLHandler()
	{
		return new DefaultHandler()
		{
			private boolean mReadScriptTag = false;
			private StringBuilder mScriptTag;
			private LineInfo mLineInfo;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException
			{
				if ("Node".equalsIgnoreCase(qName))
				{
					String ref = attributes.getValue("ref");
					if (ref != null)
					{
						// Only a missing attribute is skipped, so an empty ref still counts; this
						// overload takes no line information.
						addModelReference(ResourceType.DATA_MODEL, ref);
					}
				}
				else if ("script".equalsIgnoreCase(qName))
				{
					mScriptTag = new StringBuilder();
					mReadScriptTag = true;
					// Captured once at the start tag, so every script line reported later carries
					// this same line.
					mLineInfo = getCurrentLine();
				}

				super.startElement(uri, localName, qName, attributes);
			}

			@Override
			public void setDocumentLocator(Locator locator)
			{
				super.setDocumentLocator(locator);
				DataModelHandler.this.setLocator(locator);
			}

			@Override
			public void characters(char[] chars, int start, int length) throws SAXException
			{
				if (mReadScriptTag)
				{
					mScriptTag.append(new String(chars, start, length));
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException
			{
				if ("script".equalsIgnoreCase(qName))
				{
					mReadScriptTag = false;
					writeReferences();
				}
			}

			private void writeReferences()
			{
				if (mScriptTag.length() > 0)
				{
					// Example: the text "a\nb\n" splits into "a" and "b", because split drops
					// trailing empty pieces; with CRLF text a \r stays at the end of each piece.
					String[] lines = mScriptTag.toString().split("\n");
					for (String line : lines)
					{
						addJavascriptReference(mLineInfo, line);
					}
				}
			}
		};
	}

}
