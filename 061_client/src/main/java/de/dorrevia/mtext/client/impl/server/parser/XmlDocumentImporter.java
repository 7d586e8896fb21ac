package de.dorrevia.mtext.client.impl.server.parser;

/**
 * STAND-IN for the importer of the document format "application/xml" (MTXML), whose parser is not
 * part of this code base. It registers no importer: register() reports that the format is not
 * available, which MTextImpl logs, and an import of "application/xml" then fails with
 * "Do not know how to import application/xml" (JobImpl, DocumentContentImpl). The compressed
 * format "application/mtxz" is imported by CompoundDocumentImporter.
 */
public class XmlDocumentImporter
{
	private XmlDocumentImporter()
	{
	}

	public static void register()
	{
		throw new UnsupportedOperationException("The MTXML document parser is not part of this code base");
	}
}
