/*
 * Feeds model references from a simple mapping file into the dependency indexer while a SAX parser
 * walks it. getXMLHandler returns a fresh handler whose callbacks call the inherited
 * addModelReference. Text inside a DataModel element is gathered into a buffer: characters fills
 * it and endElement turns it into one data model reference. Each non-blank submappingRef attribute
 * on a Rule becomes a data mapping reference at once.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import org.eclipse.core.resources.IFile;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Indexes simple mapping files: each submappingRef on a Rule element and the data model that each
 * DataModel element names become model references.
 */
public class DataMappingHandler extends AbstractContentSourceHandler implements SourceParserHandler
{

	public DataMappingHandler(AbstractModelDependenciesHandler dependencyIndexer)
	{
		super(dependencyIndexer);
	}

	@Override
	public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType)
	{
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(source);
		// Only files of the simple mapping workbench type are accepted; the change type is not
		// consulted.
		return WorkbenchResourceType.SIMPLE_MAPPING.equals(resourceType);
	}

	@Override
	public DefaultHandler getXMLHandler()
	{
		return new DefaultHandler()
		{
			// Stays null until the first DataModel start tag; characters appends text only while
			// it is non-null, and records that line in mContentLine.
			private CharArrayReaderWriter mProcessing;
			private LineInfo mContentLine;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException
			{
				if ("DataModel".equalsIgnoreCase(qName))
				{
					mProcessing = new CharArrayReaderWriter();
				}
				if ("Rule".equalsIgnoreCase(qName))
				{
					String submappingRef = attributes.getValue("submappingRef");
					if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(submappingRef))
					{
						// The reference carries the line where gathered text last arrived, not the
						// line of the Rule tag itself.
						addModelReference(mContentLine, ResourceType.DATA_MAPPING, submappingRef);
					}
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException
			{
				if ("DataModel".equalsIgnoreCase(qName))
				{
					// The gathered text is the data model's workspace path, /project/file or
					// \\project\file; it is reported as the reference //project/file at the line
					// where text was last received.
					addModelReference(mContentLine, ResourceType.DATA_MODEL,
							"/" + PathUtil.toWorkspacePath(mProcessing.toString(), true));
				}
			}

			@Override
			public void setDocumentLocator(Locator locator)
			{
				super.setDocumentLocator(locator);
				// The parser's locator goes to the enclosing handler as well as to the default
				// one.
				DataMappingHandler.this.setLocator(locator);
			}

			@Override
			public void characters(char ch[], int start, int length) throws SAXException
			{
				if (mProcessing != null)
				{
					// SAX may deliver one text run in several chunks, so each chunk is appended
					// rather than assigned.
					String text = new String(ch, start, length);
					mProcessing.append(text);
					mContentLine = getCurrentLine();
				}
			}
		};
	}

}
