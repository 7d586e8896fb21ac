/*
 * Acts as a painter that records geometry instead of pixels, working out the device-space box
 * covered by everything painted inside each structured field. begin pushes an element for the
 * matching DOM node, each paint call maps its shape through the current transform and clip and
 * widens the top element's box, and end pops the element, stores its box and widens the parent
 * with it. begin and end must nest in pairs, and setPage should be set per page because resource
 * boxes are keyed by it.
 */
package de.dorrevia.mtext.workbench.afpviewer.afp;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class BoundingBoxCollector implements AFPBoxPainter
{
	private AFPObjectNode mDocumentRoot, mResourceGroup;
	private final BoundingBoxes mResults = new BoundingBoxes();
	private AFPObjectNode mPage;
	/**
	 * One element per open begin; the top element receives every painted box.
	 */
	private Deque<BoundingBoxStackElement> mStack = new ArrayDeque<>();
	private AffineTransform mTransform = new AffineTransform();
	/**
	 * Built on mTransform, which the paint methods read directly; mTransform must be declared
	 * above so it is already set here.
	 */
	private AFPBoxTransformHandler mTransformHandler = new AFPBoxTransformHandler.ApplyToTransform (mTransform);
	/**
	 * Kept in device space, so later transform changes do not move a clip already set; null means
	 * no clipping.
	 */
	private Rectangle2D mClipRectangle;

	public BoundingBoxCollector (AFPObjectNode documentRoot, AFPObjectNode resourceGroup) {
		mDocumentRoot = documentRoot;
		mResourceGroup = resourceGroup;
	}

	public void setPage (AFPObjectNode page) {
		mPage = page;
	}
	

	@Override
	public void setTransform(AffineTransform transform) throws IOException 
	{
		mTransformHandler.setTransform (transform);
	}
	
	@Override
	public void concatenateTransform(AffineTransform transform) throws IOException 
	{
		mTransformHandler.concatenateTransform (transform);
	}
	
	@Override
	public void setUnits(double unitX, double unitY) throws IOException 
	{
		mTransformHandler.setUnits (unitX, unitY);
	}

	@Override
	public void pushTransform() throws IOException 
	{
		mTransformHandler.pushTransform ();
	}
	
	@Override
	public void popTransform() throws IOException 
	{
		mTransformHandler.popTransform ();
	}

	@Override
	public void setClipRect(Rectangle2D clipRect) throws IOException {
		// getBounds snaps outward to whole units, e.g. a clip of (0.5, 0.5, 1, 1) under the
		// identity becomes (0, 0, 2, 2).
		mClipRectangle = clipRect != null ? mTransform.createTransformedShape (clipRect).getBounds () : null;
	}

	@Override
	public void draw(Shape path, Color color, BasicStroke stroke) throws IOException {
		// Only the path's geometry counts; stroke width and color are ignored, and with a clip the
		// box is the shape's bounds cut to the clip.
		Shape transformed = mTransform.createTransformedShape(path);
		if(mClipRectangle != null) transformed = transformed.getBounds2D().createIntersection (mClipRectangle);
		
		addBoundingBoxToStack(transformed.getBounds2D());
	}

	@Override
	public void fill(Shape path, Paint paint) throws IOException 
	{
		Shape transformed = mTransform.createTransformedShape(path);
		if(mClipRectangle != null) transformed = transformed.getBounds2D().createIntersection (mClipRectangle);
		
		addBoundingBoxToStack (transformed.getBounds2D());
	}
	
	@Override
	public void drawGlyphVector(List<AFPPositionedGlyph> glyphVector, Color color) throws IOException {
		// Glyph boxes are unioned in glyph space first, so only one rectangle is transformed; an
		// empty list adds nothing.
		glyphVector.stream()
			.map(glyph -> glyph.getBounds2D())
			.reduce((x, y) -> {x.add(y); return x;})
			.ifPresent(bb -> {
				Shape transformedShape = mTransform.createTransformedShape(bb);
				Rectangle2D bounds2d = transformedShape.getBounds2D();
				addBoundingBoxToStack(mClipRectangle != null ? bounds2d.createIntersection (mClipRectangle) : bounds2d);
			});
	}

	@Override
	public void drawImage(BufferedImage image, AffineTransform transform) throws IOException 
	{
		// The image's own transform is applied on top of the current one only for this call and
		// undone at the end.
		mTransformHandler.pushTransform();
		mTransformHandler.concatenateTransform(transform);

		// Pixel grid of the image, e.g. a 100 by 50 image whose transform scales by 2 covers 200
		// by 100 units before the enclosing transform.
		Rectangle2D original = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		Rectangle2D transformed = mTransform.createTransformedShape(original).getBounds();
		if (mClipRectangle != null) transformed = transformed.getBounds().createIntersection (mClipRectangle).getBounds();

		addBoundingBoxToStack (transformed);
		
		mTransformHandler.popTransform();
	}

	@Override
	public void drawBarCode(AFPPaintBarCode barCode) throws IOException {
	}

	@Override
	public void bypassToG2D(AFPBoxPainterG2DAction action, Rectangle2D bb) throws IOException 
	{
		// The action itself is not run; only the given box, mapped and clipped like a shape, is
		// recorded.
		Shape transformed = mTransform.createTransformedShape(bb);
		if(mClipRectangle != null) transformed = transformed.getBounds2D().createIntersection (mClipRectangle);
		
		addBoundingBoxToStack(transformed.getBounds2D());
	}

	@Override
	public void begin(StructuredFieldAccessor currentStructuredField) throws IOException {
		final StructuredField structureField = currentStructuredField.current();
		// Null when the field is no leaf of the document tree; the element is still pushed so end
		// stays paired, and its box then only widens the parent.
		AFPNode node = mDocumentRoot.getLeafNodeByStructuredField(structureField);
		if(node != null && SFTypeIDs.getTypeCode(node.getTypeID()) == 168) {
			// for this type code the enclosing node is recorded instead
			node = node.getParent();
		}
		
	    // A field found in the resource group is recorded per page via mPage instead of in the
	    // document map.
	    final boolean isInResource = mResourceGroup != null && (mResourceGroup.getLeafNodeByStructuredField(structureField) != null);
	    final BoundingBoxStackElement stackElement = makeStackElement (node, isInResource);
	    mStack.push(stackElement);
	}

	private BoundingBoxStackElement makeStackElement (AFPNode node, boolean isInResource)
	{
		final BoundingBoxStackElement stackElement = new BoundingBoxStackElement (mStack.peek());
	    stackElement.mNode = node;
	    stackElement.mIsInResource = isInResource;
	    return stackElement;
	}
	
	@Override
	public void end() throws IOException
	{
		// Throws NoSuchElementException from ArrayDeque if end is called more often than begin.
		final BoundingBoxStackElement stackElement = mStack.pop();
		final Rectangle2D boundingBox = stackElement.mBoundingBox;
		
		if (boundingBox == null) return; // nothing was painted for this element
		
		if(stackElement.mNode != null) {
			if (stackElement.mIsInResource) 
				mResults.addResourceBoundingBox (stackElement.mNode, mPage, boundingBox);
			else mResults.addDocumentBoundingBox (stackElement.mNode, boundingBox);
		}
		
		// Widening the parent with this box makes every enclosing field's box contain those of the
		// fields inside it.
		addBoundingBoxToStack (boundingBox);
	}
	
	/**
	 * Boxes painted outside any begin/end, and boxes that lie entirely outside the clip (negative
	 * size after the intersection), are dropped. The first box is copied so that growing it
	 * later does not change the caller's rectangle, which end() may already have stored in the
	 * results.
	 */
	private void addBoundingBoxToStack (Rectangle2D boundingBox) 
	{
		// Zero width or height passes, so a horizontal or vertical line still counts.
		if (boundingBox.getWidth() < 0 || boundingBox.getHeight() < 0) return;
		BoundingBoxStackElement topStackElement = mStack.peek();
		if(topStackElement != null) {
			if(topStackElement.mBoundingBox == null) 
				topStackElement.mBoundingBox = BoundingBoxes.copyRectangle(boundingBox);
			else topStackElement.mBoundingBox.add(boundingBox);
		}
	}
	
	@Override
	public void reportError(Throwable e) {
	}
	
	public BoundingBoxes getBoundingBoxes () {
		return mResults;
	}
	
	private static final class BoundingBoxStackElement {
		public AFPNode mNode = null;
		public Rectangle2D mBoundingBox = null;
		public boolean mIsInResource;
		
		public BoundingBoxStackElement(BoundingBoxStackElement src) {
			super();
			mIsInResource = src != null ? src.mIsInResource : false;
		}
	}
}
