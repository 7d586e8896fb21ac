package de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;

/**
 * Handler for one layout file's compile run. Collects marker infos and keeps the list from the
 * earlier run in mPreviousErrors.
 */
public class LayoutDesignerExceptionHandler extends TonicExceptionHandler
    implements ContextExceptionHandler
{
	private IFile mCurrentFile;
	
	/**
	 * Default constructor.
	 */
	public LayoutDesignerExceptionHandler()
	{
	}

	public void init( IFile file )
	{
		mCurrentFile = file;
		// Only the first call made while mPreviousErrors is null takes a snapshot. Later calls
		// keep that snapshot and drop the lists built in between.
		if( mPreviousErrors == null )
		{
			mPreviousErrors = mErrorMarkerInfos;
		}
		// This is a new list rather than clear(), because mPreviousErrors may now point at the old
		// list object.
		mErrorMarkerInfos = new ArrayList<TonicErrorMarkerInfo>();
		clearExceptions();
	}
	
	@Override
	public void handleUncategorizedException( Exception e )
	{
		TonicErrorMarkerInfo markerInfo;
		final IFile file = mCurrentFile;
		// The exception carries no location, so every marker made here is placed at row 1, offset
		// 1.
		final int row = 1;
		int offset = 1;
		final String message = e.getMessage();
		if( e instanceof ResourceLoaderException )
		{
			// Any other ResourceLoaderException subtype leaves the name null.
			// findResourceLoaderInfo never matches a null name.
			DocumentName documentName = null;
			if( e instanceof ResourceNotFoundException )
			{
				documentName = ((ResourceNotFoundException)e).getResourceName();
			}
			else if( e instanceof ResourceLoadPendingException )
			{
				documentName = ((ResourceLoadPendingException)e).getResourceName();
			}
			// Resource errors are tied to the PARENTREF property of the page layout.
			markerInfo = new LayoutDesignerResourceErrorMarkerInfo( file, row, offset, offset, message, IMarker.SEVERITY_ERROR, documentName, PageLayoutProperties.PARENTREF );
		}
		else
		{
			markerInfo = new TonicLayoutDesignerPluginErrorMarkerInfo( file, row, offset, offset, message, IMarker.SEVERITY_ERROR, null );
		}

		// Check if marker info was previously generated...
		// Note: if we are in the middle of a full build then mErrorMarkerInfos
		// contains the new marker info and mPreviousErrors (copy of
		// mErrorMarkerInfos) from the previous build
		if( findMarkerInfo( markerInfo, mErrorMarkerInfos ) == null )
		{
			// marker info was not previously generated
			mErrorMarkerInfos.add( markerInfo );
			// If an equal marker is already listed, the marker is not added and the superclass
			// handling is skipped too.
			super.handleUncategorizedException( e );
		}
	}
	
	public void setCurrentFile( IFile file )
	{
		mCurrentFile = file;
	}
	
	/**
	 * Tries to find an ResourceLoaderException marker info for a given document
	 * name.
	 * 
	 * @param value
	 *            the document name
	 * @return the marker info or null if no marker info could be found.
	 */
	public LayoutDesignerResourceErrorMarkerInfo findResourceLoaderInfo( DocumentName value )
	{
		for( TonicErrorMarkerInfo tonicErrorMarkerInfo : mErrorMarkerInfos )
		{
			if( tonicErrorMarkerInfo instanceof LayoutDesignerResourceErrorMarkerInfo )
			{
				DocumentName documentName = ((LayoutDesignerResourceErrorMarkerInfo)tonicErrorMarkerInfo).getDocumentName();
				if( (documentName != null) && documentName.equals(value) )
				{
					return (LayoutDesignerResourceErrorMarkerInfo)tonicErrorMarkerInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Tries to find an TonicLayoutDesignerPluginErrorMarkerInfo marker info for duplicate name check.
	 * 
	 * @return the marker info or null if no marker info could be found.
	 */
	public TonicLayoutDesignerPluginErrorMarkerInfo findDuplicateNameInfo()
	{
		for( TonicErrorMarkerInfo tonicErrorMarkerInfo : mErrorMarkerInfos )
		{
			// Returns the first match, which may be a LayoutDesignerResourceErrorMarkerInfo, since
			// that is a subclass.
			if( tonicErrorMarkerInfo instanceof TonicLayoutDesignerPluginErrorMarkerInfo )
			{
				return (TonicLayoutDesignerPluginErrorMarkerInfo)tonicErrorMarkerInfo;
			}
		}
		return null;
	}

	/**
	 * Moves the info out of the current list and into the previous one, creating that list if
	 * needed.
	 */
	public void addToPrevious( TonicLayoutDesignerPluginErrorMarkerInfo layoutDesignerResourceInfo )
	{
		if( mPreviousErrors == null )
		{
			mPreviousErrors = new ArrayList<TonicErrorMarkerInfo>();
		}
		mPreviousErrors.add( layoutDesignerResourceInfo );
		mErrorMarkerInfos.remove( layoutDesignerResourceInfo );
	}

	/**
	 * Returns the error marker info objects.
	 * 
	 * @return the errorMarkerInfos
	 */
	public List<TonicErrorMarkerInfo> getErrorMarkerInfos()
	{
		// Returns the live list, not a copy. Callers such as
		// LayoutDesignerPageTypeExceptionHandler append to it.
		return mErrorMarkerInfos;
	}

	/**
	 * Same reset as init, but keeps the current file.
	 */
	public void initResourcesExceptions()
	{
		if( mPreviousErrors == null )
		{
			mPreviousErrors = mErrorMarkerInfos;
		}
		mErrorMarkerInfos = new ArrayList<TonicErrorMarkerInfo>();
		clearExceptions();
	}
}
