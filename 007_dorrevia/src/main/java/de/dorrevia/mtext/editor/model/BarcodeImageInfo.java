/*
 * Holds a generated barcode image together with its width and height. It reports image data type
 * 1, with no border, no rotation, no protection and a zero start offset. Only the rendering error
 * flag can change after construction.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.format.util.UnitConvert;

public class BarcodeImageInfo implements ImageInfo
{
	private ImageData mImageData;
	
	private int mWidth;
	
	private int mHeight;
	
	private boolean mRenderingError;
	
	/**
	 * @param imageData image data
	 * @param width width of the barcode
	 * @param height height of the barcode
	 */
	public BarcodeImageInfo(ImageData imageData, int width, int height)
	{
		mImageData = imageData;
		mWidth = width;
		mHeight = height;
	}
	
	@Override
	public ImageData getImageData()
	{
		return mImageData;
	}
	
	@Override
	public int getImageDataType()
	{
		return 1;
	}
	
	@Override
	public Point getImageSize()
	{
		// Width and height are stored as area lengths and converted to view units on every call,
		// which returns a new Point each time.
		return new Point(UnitConvert.areaLengthToView(mWidth), UnitConvert.areaLengthToView(mHeight));
	}
	
	@Override
	public boolean isBordered()
	{
		return false;
	}
	
	@Override
	public boolean isRenderingError()
	{
		return mRenderingError;
	}
	
	@Override
	public int getRotation()
	{
		return 0;
	}
	
	@Override
	public void setRenderingError(boolean value)
	{
		mRenderingError = value;
	}
	
	@Override
	public boolean isProtected()
	{
		return false;
	}
	
	@Override
	public int getStartOffset()
	{
		return 0;
	}
}
