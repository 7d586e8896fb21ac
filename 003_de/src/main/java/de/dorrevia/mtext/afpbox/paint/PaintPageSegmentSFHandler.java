/*
 * Paints a page segment by sending each nested object to a matching paint handler. onBeginChild
 * chooses the handler from the nested BEG's type ID and hands it to the processor, which runs that
 * object with it. Every child handler shares this segment's painter but gets its own paint context
 * built from the segment's context. Bits in the context flags suppress some object kinds, and
 * structured fields that are not nested objects are ignored.
 */
package de.dorrevia.mtext.afpbox.paint;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.paint.bcoca.PaintBarCodeObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.goca.PaintGraphicsObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.imimage.PaintIMImageObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.ioca.PaintImageObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.paint.ptoca.PaintPresentationTextSFHandler;

import java.io.IOException;

public class PaintPageSegmentSFHandler extends AbstractPaintSFHandler
{
	public PaintPageSegmentSFHandler( AFPBoxPainter painter, AFPPaintContext paintContext)
	{
		super( painter, paintContext);
	}
	
	@Override
	protected void onBeginChild( int typeID, AFPProcessor processor) throws IOException
	{
		if ( typeID == 0xD3A8BB) // Graphics object
		{
			// A context built from mContext for each child keeps changes a child makes in its own
			// context.
			processor.processObject( new PaintGraphicsObjectSFHandler( mPainter, new AFPPaintContext( mContext)));
		} else if ( typeID == 0xD3A8FB) // Image object
		{
			// Flag bit 1 suppresses both image kinds and flag bit 2 suppresses bar codes; with
			// mFlags 3, images, IM images and bar codes are all discarded while graphics and text
			// still paint.
			if ( ( mContext.mFlags & 1) == 0)
			{
				processor.processObject( new PaintImageObjectSFHandler( mPainter, new AFPPaintContext( mContext)));
			} else
			{
				processor.processObject( DiscardSFHandler.INSTANCE);
			}
		} else if ( typeID == 0xD3A89B) // Presentation text
		{
			processor.processObject( new PaintPresentationTextSFHandler( mPainter, new AFPPaintContext( mContext)));
		} else if ( typeID == 0xD3A87B) // IM image
		{
			if ( ( mContext.mFlags & 1) == 0)
			{
				processor.processObject( new PaintIMImageObjectSFHandler( mPainter, new AFPPaintContext( mContext)));
			} else
			{
				processor.processObject( DiscardSFHandler.INSTANCE);
			}
		} else if ( typeID == 0xD3A8EB) // Bar code object
		{
			if (( mContext.mFlags & 2) == 0)
			{
				processor.processObject( new PaintBarCodeObjectSFHandler( mPainter, new AFPPaintContext( mContext)));
			} else 
			{
				processor.processObject( DiscardSFHandler.INSTANCE);
			}
		} else
		{
			// Any other nested object type is consumed unread by DiscardSFHandler, so the
			// processor still moves past it.
			processor.processObject( DiscardSFHandler.INSTANCE);
		}
	}
	
	/**
	 * Leaf structured fields directly inside a page segment are ignored.
	 */
	@Override
	protected void onLeafNode( int typeID, AFPProcessor processor) throws IOException
	{
	}
}
