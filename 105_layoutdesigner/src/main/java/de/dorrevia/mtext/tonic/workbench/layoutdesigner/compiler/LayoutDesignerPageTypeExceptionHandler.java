/*
 * Wraps a parent layout designer handler for one page type: resource-loader marker lookups go to
 * the parent, and after its own markers are updated, this handler's marker infos are appended to
 * the parent's list.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;

public class LayoutDesignerPageTypeExceptionHandler extends LayoutDesignerExceptionHandler
{
	private LayoutDesignerExceptionHandler mParentHandler;
	private PageType mPageType;

	public LayoutDesignerPageTypeExceptionHandler(LayoutDesignerExceptionHandler parentHandler,
		PageType pageType)
	{
		mParentHandler = parentHandler;
		mPageType = pageType;
	}

	@Override
	public LayoutDesignerResourceErrorMarkerInfo findResourceLoaderInfo(DocumentName value)
	{
		return mParentHandler.findResourceLoaderInfo(value);
	}

	@Override
	public void updateErrorMarkers()
	{
		super.updateErrorMarkers();
		// Appends rather than replaces, so the parent's own marker infos stay in its list.
		mParentHandler.getErrorMarkerInfos().addAll(getErrorMarkerInfos());
	}

	public PageType getPageType()
	{
		return mPageType;
	}
}
