package de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.core.resources.IFile;

/**
 * Marker info that also records which document failed to load. findResourceLoaderInfo matches on
 * that name.
 */
public class LayoutDesignerResourceErrorMarkerInfo extends TonicLayoutDesignerPluginErrorMarkerInfo
{
	private DocumentName mDocumentName;

	/**
	 * Initializes a newly created {@link LayoutDesignerResourceErrorMarkerInfo} object with
	 * the given information.
	 * 
	 * @param file
	 *            the file or null.
	 * @param line
	 *            the line number or -1.
	 * @param startOffset
	 *            the start offset or -1 if no start location information is
	 *            available.
	 * @param endOffset
	 *            the end offset or -1
	 * @param message
	 *            the text message.
	 * @param severity
	 *            the severity (for example IMarker.SEVERITY_ERROR
	 * @param docName
	 *            the document name that caused the problem.
	 * @param property
	 *            the property that is connected to the document name.
	 */
	public LayoutDesignerResourceErrorMarkerInfo( IFile file, int line, int startOffset,
		int endOffset, String message, Integer severity, DocumentName docName,
		Property property)
	{
		super( file, line, startOffset, endOffset, message, severity, property);
		// docName may be null when the load exception was neither not-found nor pending. Such
		// markers are never found by document name.
		mDocumentName = docName;
	}

	/**
	 * @return the documentName
	 */
	public DocumentName getDocumentName()
	{
		return mDocumentName;
	}
}
