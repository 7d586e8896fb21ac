/*
 * Stand-in: a formatter of the document server, which is not in the code base. It holds what the
 * server calls on the formatters that the formatter services create.
 */
package de.dorrevia.mtext.server;

import de.dorrevia.mtext.clientserver.DocumentLinesData;
import de.dorrevia.mtext.clientserver.ExportStructureType;
import de.dorrevia.mtext.clientserver.TaskPrintDocumentData;
import de.dorrevia.mtext.clientserver.TaskResultPrintDocumentOp;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.format.DocumentMetadata;

import java.io.ByteArrayOutputStream;

/**
 * Formats one document of a print or export task; failures are reported on the task's result.
 */
public interface Formatter
{
	/**
	 * Prints to the printer (destination) named in the task data.
	 */
	void print(TaskPrintDocumentData data, IDocumentDatabaseProvider databaseProvider, DocumentLinesData allLines,
			boolean noPhysPrint, TaskResultPrintDocumentOp result, DocumentMetadata docMetadata);

	/**
	 * Formats for the named destination; with noPhysPrint and a target format the output is kept in
	 * memory in that format ({@link #getFormattedData()}).
	 */
	void format(TaskPrintDocumentData data, IDocumentDatabaseProvider databaseProvider, DocumentLinesData allLines,
			boolean noPhysPrint, String destinationName, String targetFormat, TaskResultPrintDocumentOp result,
			DocumentMetadata docMetadata);

	/** The document structure of the last export, if it was asked for. */
	String getStructure();

	/** The output kept in memory by the last format, or null. */
	ByteArrayOutputStream getFormattedData();

	void setPageRange(PageRange pageRange);

	void setExportStructureType(ExportStructureType exportStructureType);
}
