/*
 * Base for handlers that paint an AFP object. On the object's first BEG it starts the painter and
 * saves a transform, and on the final END it restores that transform and ends the painter, so each
 * object's painting is bracketed. Both steps are skipped when the painter is null, which lets
 * subclasses reuse the structured-field dispatch without painting. Subclasses can fill an object
 * area with its background colour between these two calls.
 */
package de.dorrevia.mtext.afpbox.paint;

import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;

public abstract class AbstractPaintSFHandler extends ObjectSFHandler
{
	/**
	 * May be null; then onInitialBegin and onFinalEnd do nothing, and
	 * fillObjectAreaWithBackgroundColor must not be called.
	 */
	protected final AFPBoxPainter mPainter;
	protected final AFPPaintContext mContext;
	
	public AbstractPaintSFHandler( AFPBoxPainter painter, AFPPaintContext context)
	{
		mPainter = painter;
		mContext = context;
	}

	@Override
	protected void onInitialBegin( int typeID, AFPProcessor processor) throws IOException
	{
		if ( mPainter != null)
		{
			// The begin call receives an accessor for the BEG field, and the push made right after
			// it is the one that onFinalEnd pops.
			mPainter.begin( RepeatableSFAccessor.fromAccessor( processor));
			mPainter.pushTransform();
		}
	}
	
	@Override
	protected void onFinalEnd( int typeID, AFPProcessor processor) throws IOException
	{
		if ( mPainter != null)
		{
			mPainter.popTransform();
			mPainter.end();
		}

	}
	
	/**
	 * Moves the painter into the object area's coordinate space, clips to the area extent and
	 * fills it with the descriptor's colour.
	 */
	protected void fillObjectAreaWithBackgroundColor( ObjectAreaDescriptor objectAreaDescriptor, ObjectAreaPosition objectAreaPosition) throws IOException
	{
		Color awtColor = objectAreaDescriptor.mColorSpecificationTriplet.mColor.toAWTColor( mContext.mColorManager);
		
		AFPPresentationSpace objectAreaPresentationSpace = AFPPresentationSpaceUtil.getObjectAreaPresentationSpace( objectAreaDescriptor, objectAreaPosition);
		objectAreaPresentationSpace.applyTransform( mPainter, mContext.mReferenceDPI);
		
		int extentX = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentX;
		int extentY = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentY;
		
		Rectangle objectArea = new Rectangle( 0, 0, extentX, extentY);
		
		mPainter.setClipRect( objectArea);
		mPainter.fill( objectArea, awtColor);
		
		// Popping and pushing again returns to the transform saved at begin and saves it anew, so
		// later painting does not inherit the object area offset and the final pop in onFinalEnd
		// stays balanced.
		mPainter.popTransform();
		mPainter.pushTransform();
	}
}
