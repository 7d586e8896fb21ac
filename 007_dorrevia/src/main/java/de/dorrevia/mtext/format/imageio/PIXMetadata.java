/*
 * Holds the header values of a PIX image in plain fields filled through setters, and exposes them
 * only as the standard metadata tree. getAsTree builds that tree from the standard node hooks of
 * IIOMetadata, of which only the dimension node is supplied here. Any other format name throws
 * IllegalArgumentException, and mergeTree and reset always throw IllegalStateException.
 */
package de.dorrevia.mtext.format.imageio;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

/**
 * The header values of a PIX image: bits per pixel, size, resolution (dpi) and compression. They
 * are offered in the standard metadata format only, read-only.
 */
public class PIXMetadata extends IIOMetadata
{
	private short bitsPerPixel;
	private int width;
	private int height;
	private short resolution;
	private short compression;

	public PIXMetadata()
	{
		// True declares support for the standard format; no native or extra formats are declared.
		super(true, null, null, null, null);
	}

	public short getBitsPerPixel()
	{
		return bitsPerPixel;
	}

	public void setBitsPerPixel(short bitsPerPixel)
	{
		this.bitsPerPixel = bitsPerPixel;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public short getResolution()
	{
		return resolution;
	}

	public void setResolution(short resolution)
	{
		this.resolution = resolution;
	}

	public short getCompression()
	{
		return compression;
	}

	public void setCompression(short compression)
	{
		this.compression = compression;
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	public Node getAsTree(String formatName)
	{
		if (IIOMetadataFormatImpl.standardMetadataFormatName.equals(formatName))
		{
			return getStandardTree();
		}
		throw new IllegalArgumentException("Unsupported metadata format: " + formatName);
	}

	/**
	 * The pixel size in millimetres, from the resolution in dots per inch.
	 */
	@Override
	protected IIOMetadataNode getStandardDimensionNode()
	{
		// A zero or negative resolution counts as unknown, so no Dimension node is written instead
		// of an infinite or negative size.
		if (resolution <= 0)
		{
			return null;
		}
		// Millimetres per pixel are 25.4 divided by dots per inch, for example 300 dpi gives about
		// 0.0847, and both axes use it.
		String mm = Float.toString(25.4f / resolution);
		IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
		IIOMetadataNode horizontal = new IIOMetadataNode("HorizontalPixelSize");
		horizontal.setAttribute("value", mm);
		dimension.appendChild(horizontal);
		IIOMetadataNode vertical = new IIOMetadataNode("VerticalPixelSize");
		vertical.setAttribute("value", mm);
		dimension.appendChild(vertical);
		return dimension;
	}

	@Override
	public void mergeTree(String formatName, Node root)
	{
		throw new IllegalStateException("PIX metadata is read-only.");
	}

	@Override
	public void reset()
	{
		throw new IllegalStateException("PIX metadata is read-only.");
	}
}
