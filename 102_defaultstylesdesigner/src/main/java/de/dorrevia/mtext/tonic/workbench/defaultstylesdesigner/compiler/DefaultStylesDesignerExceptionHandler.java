/*
 * Turns exceptions raised while compiling a default styles file into error marker infos that point
 * at the most precise file and position available. init must be called for each file before its
 * exceptions arrive: it sets the fallback file, keeps an earlier list as mPreviousErrors and
 * starts a fresh list. handleUncategorizedException chooses file, line and offset by exception
 * kind, resolving referenced document names through findFile, adds one marker info and then passes
 * the exception to the base handler.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicExceptionHandler;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Translates exceptions of the tonic compiler into error marker infos.
 */

public class DefaultStylesDesignerExceptionHandler extends TonicExceptionHandler implements ContextExceptionHandler
{
	/**
	 * Kind chosen at construction; the handler only stores it and returns it from getType.
	 */
	public enum ExceptionHandlerType
	{
		CONTENT, LOAD, LOOP_REFERENCE
	};

	// The file that is loaded at the moment.
	private IFile mCurrentFile;

	// Type of the exception handler.
	private ExceptionHandlerType mType;

	public DefaultStylesDesignerExceptionHandler(ExceptionHandlerType type)
	{
		mType = type;
	}

	/**
	 * Creates an error marker info for an uncategorized exception.
	 * @param e The exception to be handled.
	 */
	@Override
	public void handleUncategorizedException(Exception e)
	{
		TonicDefaultStylesDesignerPluginErrorMarkerInfo errorInfo;

		IFile file = mCurrentFile;
		int startPosition = -1;
		int endPosition = -1;
		int lineNumber = 0;
		int severity = IMarker.SEVERITY_ERROR;
		String message = e.getMessage();

		if (e instanceof ResourceLoaderException)
		{
			// Only a pending load names a resource; any other ResourceLoaderException is marked on
			// the current file with the defaults.
			if (e instanceof ResourceLoadPendingException)
			{
				DocumentName documentName = ((ResourceLoadPendingException)e).getResourceName();

				file = findFile(documentName);
			}
		}
		else if (e instanceof SerializationException)
		{
			SerializationException serializationException = (SerializationException) e;

			InputLocation location = serializationException.getLocation();
			DocumentName resource = serializationException.getResourceName();

			if (resource != null && location != null)
			{
				file = findFile(resource);
				lineNumber = location.getLineNumber();
				// Start and end get the same offset, so the marker covers no characters; for
				// example, offset 120 gives a range from 120 to 120.
				startPosition = location.getCharacterOffset();
				endPosition = location.getCharacterOffset();
			}
		}
		else if (e instanceof XMLStreamException)
		{
			XMLStreamException xmlException = (XMLStreamException) e;

			// The parser message is flattened to a single line for the marker text.
			message = message.replace('\n', ' ');

			Location location = xmlException.getLocation();

			if (location != null)
			{
				lineNumber = location.getLineNumber();
				startPosition = location.getCharacterOffset();
				endPosition = location.getCharacterOffset();
			}
		}

		errorInfo =
				new TonicDefaultStylesDesignerPluginErrorMarkerInfo(file, lineNumber, startPosition, endPosition,
						message, severity);

		mErrorMarkerInfos.add(errorInfo);

		// also let the base handler record the exception
		super.handleUncategorizedException(e);
	}

	public void init(IFile currentFile)
	{
		mCurrentFile = currentFile;
		// mPreviousErrors is set only while it is still null, so later calls drop the old current
		// list rather than overwriting the saved one.
		if (mPreviousErrors == null)
		{
			mPreviousErrors = mErrorMarkerInfos;
		}
		mErrorMarkerInfos = new ArrayList<>();

		clearExceptions();
	}

	private IFile findFile(DocumentName docName)
	{
		if (docName == null)
		{
			return null;
		}
		ResourceType[] resTypes = ResourceType.fromDocumentName(docName);
		// The first type the name maps to is used to build the workspace path, or GENERIC when it
		// maps to none.
		ResourceType resType = resTypes.length > 0 ? resTypes[0] : ResourceType.GENERIC;
		IFile ref =
				WorkspaceResourceUtils.getFile(ResourcesPlugin.getWorkspace().getRoot(), PathUtil.fromDocumentName(
						docName, resType));

		// if something went wrong highlight the file itself.
		if (ref == null || !ref.exists())
		{
			ref = mCurrentFile;
		}
		return ref;
	}

	public ExceptionHandlerType getType()
	{
		return mType;
	}

}
