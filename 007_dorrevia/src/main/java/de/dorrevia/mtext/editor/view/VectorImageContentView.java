/*
 * Draws a vector image by wrapping the image's component group in a GroupView and placing it by
 * the model's bounding box. On each transform, the incoming matrix is combined with a uniform
 * scale-and-centre matrix that fits the content into the image's current size. Reformatting and
 * delayed-variable resolution both fill in variables in every text object, refresh the vector
 * bounding box, and reset content and original size, so the next transform fits against the new
 * extent.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.Group;
import de.dorrevia.mtext.editor.model.graf.TextObject;
import de.dorrevia.mtext.editor.view.graf.GrafObjectViewFactory;
import de.dorrevia.mtext.editor.view.graf.GroupView;

public class VectorImageContentView extends ImageContentView implements
		DelayedVariableContainer, Renderable
{
	/**
	 * Holds the drawable tree for the vector components; it is only set when the image data is
	 * VectorImageData.
	 */
	GroupView mContentView;
	
	// original size of content
	double mContentWidth = 0.0;
	double mContentHeight = 0.0;
	
	// original size to scale image
	double mOriginalWidth;
	double mOriginalHeight;

	public VectorImageContentView(ImageInfo image)
	{
		// Uses the vector data's own width and height as the content size and a fresh factory.
		this(image, ((VectorImageData)image.getImageData()).getWidth(), ((VectorImageData)image.getImageData()).getHeight(), null);
	}
		
	public VectorImageContentView(ImageInfo image, double originalWidth, double originalHeight, GrafObjectViewFactory factory)
	{
		super(image);
		if (factory == null)
			factory = new GrafObjectViewFactory();
			
		ImageData data = image.getImageData();
		if (data instanceof VectorImageData)
		{
			VectorImageData vectData = (VectorImageData)data;
			mContentWidth = originalWidth;
			mContentHeight = originalHeight;
			updateOriginalSize();
			
			mContentView = new GroupView(vectData.getComponentsAsGroup(), factory);
			// Starts from identity so the content has a defined placement before any layout
			// transform arrives.
			mContentView.transform(Geometry.Matrix2DHfloat.IdentityMatrix);
		}
	}

	/**
	 * Left edge of the model's bounding box, or 0 when there is no box or no minimum corner.
	 */
	@Override
	public int getPosX()
	{
		int left = 0;
		if (mContentView.getModel().getBoundingBox() != null)
		{
			Geometry.Vector2Dint min = mContentView.getModel().getBoundingBox().getMin();
			if (min != null)
				left = min.x();
		}
		return left;
	}
		
	@Override
	public int getPosY()
	{
		int top = 0;
		if (mContentView.getModel().getBoundingBox() != null)
		{
			Geometry.Vector2Dint min = mContentView.getModel().getBoundingBox().getMin();
			if (min != null)
				top = min.y();
		}
		return top;
	}
		
	/**
	 * Content is drawn first, then an optional black frame the size of the image is drawn over it
	 * at the same origin.
	 */
	public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
	{
		mContentView.render(device, clipRect, x, y, selected);
		if (mImage.isBordered())
		{
		    Point size = mImage.getImageSize();
		    device.drawRectangle(Color.BLACK, x, y, size.getX(), size.getY());
		}
	}

	public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable)
	{
		// image will not rendered as background object, but in render()
	}

	/**
	 * Fits the content into the image size at a uniform scale, centring along the axis with spare
	 * room. For a 300x300 image and 400x200 content, wr is 0.75 and hr is 1.5, so the else branch
	 * gives height 150, y offset 75 and scale 0.75. For a 220x120 image and 200x120 content, wr is
	 * 1.1 and hr is 1.0, giving width 200, x offset 10 and scale 1.
	 */
	protected Geometry.Matrix2DHfloat getImageTransformMatrix()
	{
		Point size = mImage.getImageSize();
		double width = size.getX(), height = size.getY();
		double scl = 1;
		int x = 0, y = 0;
		// Fitting is skipped only when the image size matches the stored original size; the ratios
		// themselves use the content size.
		if (width != mOriginalWidth || height != mOriginalHeight)
		{
			double wr = (float)width / mContentWidth, hr = (float)height / mContentHeight;
			if (wr > hr)
			{
				// e.g. 220x120 Base for 200x120 object --> scale 1
				double newWidth = hr * mContentWidth;
				// The compound assignment truncates the centring offset to whole units because x
				// is an int.
				x += (width - newWidth) / 2;
				width = newWidth;
				// horizontal centered
				scl = hr;
			}
			else
			{
				// e.g. 300x300 Base for 400x200 object --> scale 0.75
				double newHeight = wr * mContentHeight;
				y += (height - newHeight) / 2;
				height = newHeight;
				// vertical centered
				scl = wr;
			}
		}
		// Returns the shared identity instance, so transform() can recognise it and skip the
		// multiplication.
		if (scl == 1 && x == 0 && y == 0)
			return Geometry.Matrix2DHfloat.IdentityMatrix;
		
		Geometry.Vector2Dfloat scale = new Geometry.Vector2Dfloat((float)scl, (float)scl);
		Geometry.Vector2Dfloat trans = new Geometry.Vector2Dfloat(x, y);
		Geometry.Matrix2DHfloat transform = new Geometry.Transformation2Dfloat(trans, scale, 0).getMatrix();
		return transform;
	}
	
	public int getChildCount()
	{
		return mContentView.getChildCount();
	}
	
	public View getChild(int index)
	{
		return null;
	}
	
	@Override
	public void transform(Geometry.Matrix2DHfloat matrix)
	{
		// The layout matrix is applied after the fit matrix, so the content is first scaled and
		// centred inside the image, then placed.
		Geometry.Matrix2DHfloat combined = matrix;
		Geometry.Matrix2DHfloat transform = getImageTransformMatrix(); 
		if (!Geometry.Matrix2DHfloat.IdentityMatrix.equals(transform))
			combined = combined.multiply(transform);
		mContentView.transform(combined);
	}
	
	public boolean isInsideBoundaries(int x, int y) {
		return mContentView.isInsideBoundaries(x, y);
	}	

	@Override
	public Layer getLayer() {
		// Images on the barcode image layer draw on the barcodes layer; everything else uses the
		// images layer.
		if (mImage instanceof Image)
		{
			Image image = (Image)mImage;
			ImageLayer imageLayer = image.getLayer();
			if (imageLayer == ImageLayer.BARCODE)
				return Layer.BARCODES;
		}
		return Layer.IMAGES;
	}
	
	public GroupView getContentView() {
		return mContentView;
	}

	public void setContentView(GroupView contentView) {
		this.mContentView = contentView;
	}

	@Override
	public void reformat(FormattedState state)
	{
		// Variables are resolved before the bounding box is refreshed, so the new width and height
		// reflect the substituted text.
		resolveVariableInText(mContentView.getModel(), false, 0, null);

		VectorImageData vectData = (VectorImageData)mImage.getImageData();
		vectData.refreshBoundingBox();
		mContentWidth = vectData.getWidth();
		mContentHeight = vectData.getHeight();
		// Resetting the original size to the new content size makes the next transform fit against
		// the updated extent.
		updateOriginalSize();
	}
	
	/**
	 * Walks groups depth-first in component order; only text objects are changed, and other leaf
	 * objects are left alone.
	 */
	private void resolveVariableInText(GrafObject grafObject, boolean delayedVariables, int documentPosition, String delayedVariableName)
	{
		if (grafObject instanceof Group)
		{
			for (int i = 0; i < ((Group)grafObject).getComponentsCount(); i++)
				resolveVariableInText(((Group)grafObject).getComponent(i), delayedVariables, documentPosition, delayedVariableName);
		}
		else
		if (grafObject instanceof TextObject)
		{
			if (delayedVariables)
				((TextObject)grafObject).resolveDelayedVariables(documentPosition, delayedVariableName);
			else
				((TextObject)grafObject).resolveVariables();
		}
	}

	@Override
	public void resolveDelayedVariables(int documentOffset, String delayVariableName)
	{
		resolveVariableInText(mContentView.getModel(), true, documentOffset, delayVariableName);
		VectorImageData vectData = (VectorImageData)mImage.getImageData();
		vectData.refreshBoundingBox();
		mContentWidth = vectData.getWidth();
		mContentHeight = vectData.getHeight();
		updateOriginalSize();
	}
	
	private void updateOriginalSize()
	{
		mOriginalWidth = mContentWidth; 
		mOriginalHeight = mContentHeight;
	}
	
	public double getOriginalWidth() {
		return mOriginalWidth;
	}
	
	public void setOriginalWidth(double width) {
		mOriginalWidth = width;
	}
	
	public double getOriginalHeight() {
		return mOriginalHeight;
	}
	
	public void setOriginalHeight(double height) {
		mOriginalHeight = height;
	}
}
