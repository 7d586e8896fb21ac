/*
 * Collects the objects of a resource group without painting. The painter is null, so the inherited
 * begin and end hooks do nothing. Each nested BEG must start a resource wrapper: its DOM is built,
 * the inner object and its type are derived, and the object is registered in the paint context
 * under the wrapper's name. Form maps go to the summary page builder instead.
 */
package de.dorrevia.mtext.afpbox.paint;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPObjectException;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryPageBuilder;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.io.IOException;

public final class PaintResourceGroupSFHandler extends AbstractPaintSFHandler
{
	/**
	 * May be null; form maps are then dropped.
	 */
	private AFPSummaryPageBuilder mSummaryPageBuilder;
	
	public PaintResourceGroupSFHandler( AFPPaintContext context, AFPSummaryPageBuilder summaryPageBuilder)
	{
		super( null, context);
		mSummaryPageBuilder = summaryPageBuilder;
	}
	
	@Override
	protected void onBeginChild(int typeID,	AFPProcessor processor) throws IOException
	{
		// The default isSkipped has already discarded 0xD3A8A7 before this method runs, so that
		// type never reaches the exception below.
		if ( typeID == 0xD3A8CE) // Begin Resource
		{
			AFPObjectNode resourceObject = AFPBoxDOMLayer.buildDOM( processor);
			
			String name =  resourceObject.getName();
			// The registered name comes from the wrapper, while the stored object is the one it
			// wraps.
			AFPObjectNode object = AFPBoxDOMWrapperUtil.extractResourceObject( resourceObject);
			
			ResourceObjectTypeTriplet.ResourceObjectType type = AFPBoxDOMWrapperUtil.deriveResourceObjectType( object);
			
			if ( type == ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP)
			{
				if ( mSummaryPageBuilder != null)
				{
					mSummaryPageBuilder.formMap( object.newAFPProcessor());
				}
			} else
			{
				// All resource types except form maps end up in the context.
				mContext.addResource( name, type, object);
			}
		} else
		{
			throw new AFPObjectException( "Objects in Resource Group must be wrapped in Resource object.");
		}
	}
	
	@Override
	protected void onLeafNode( int typeID, AFPProcessor processor) throws IOException
	{
	}
}
