/*
 * Control element pairing image-drawing metadata with a page location, both set through setters
 * because the only constructor takes no arguments.
 */
package de.dorrevia.moms.controljob.model;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.moms.documentprocessor.operation.image.DrawImageMetadata;

public class DrawImage extends ControlElement
{
	private static final long serialVersionUID = 1L;

	private DrawImageMetadata drawImageMetadata;
	private PageOperationLocation drawImageLocation;
	
	public DrawImage() {}

	/**
	 * Both fields must be non-null. The metadata copy is rebuilt from url, width, height,
	 * maintainRatio and moveOrigin, and the location through the PageOperationLocation copy
	 * constructor. The fields are assigned directly because the clone is the same class.
	 */
	@Override
	public ControlElement cloneElement()
	{
		DrawImageMetadata cloneMetadata = new DrawImageMetadata(
				drawImageMetadata.getUrl(),
				drawImageMetadata.getWidth(),
				drawImageMetadata.getHeight(),
				drawImageMetadata.getMaintainRatio(),
				drawImageMetadata.getMoveOrigin()
				);
		
		PageOperationLocation cloneLocation = new PageOperationLocation(drawImageLocation);
		DrawImage drawImage = new DrawImage();
		drawImage.drawImageMetadata = cloneMetadata;
		drawImage.drawImageLocation = cloneLocation;
		
		return drawImage;
	}

	public DrawImageMetadata getDrawImageMetadata()
	{
		return drawImageMetadata;
	}

	public void setDrawImageMetadata(DrawImageMetadata drawImageMetadata)
	{
		this.drawImageMetadata = drawImageMetadata;
	}

	public PageOperationLocation getDrawImageLocation()
	{
		return drawImageLocation;
	}

	public void setDrawImageLocation(PageOperationLocation drawImageLocation)
	{
		this.drawImageLocation = drawImageLocation;
	}
}
