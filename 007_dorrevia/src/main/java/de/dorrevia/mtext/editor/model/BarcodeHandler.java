/*
 * Builds a Barcode model from a sequence of handler calls: handleBegin creates a new Barcode from
 * the image properties, and each later call copies one value onto it. Every setter method first
 * checks for a null barcode, so calls made before handleBegin are silently dropped and handleBegin
 * must come first. A second handleBegin discards the earlier barcode and starts a new one.
 * getInstance returns the barcode being built.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.barcode.BarcodeType;
import de.dorrevia.mtext.editor.device.Point;

public class BarcodeHandler implements BarcodeCommandHandler
{
	/**
	 * The barcode under construction; null until handleBegin, and replaced by each later
	 * handleBegin.
	 */
	private Barcode mBarcode;

	@Override
	public void handleCodeType(String codeType)
	{
		if (mBarcode != null) 
		{
			BarcodeType type = BarcodeLinesParserWriter.parseCodeType(codeType);
			
			// An unknown type name parses to null and throws a BarcodeException with the localized
			// text as both its plain and localized message, leaving the current type unchanged.
			if (type == null) 
			{
				String localizedMessage = Localizator.formatMessage("BARCODE_ERROR_INVALID_BARCODE_TYPE", codeType);
				throw new BarcodeException(localizedMessage, localizedMessage);
			}
			
			mBarcode.setCodeType(type);
		}
	}

	@Override
	public void handlePosition(int x, int y)
	{
		if (mBarcode != null) 
		{
			// The two coordinates are stored together as the MGraf position, apart from width and
			// height.
			mBarcode.setPositionMGraf(new Point(x, y));
		}
	}

	@Override
	public void handleInputData(ByteBuffer data)
	{
		if (mBarcode != null) 
		{
			// Appends instead of replacing, so data passed in several calls builds up in the order
			// it arrives.
			mBarcode.appendData(data);
		}
	}

	@Override
	public void handleTileSizeX(int tileSizeX)
	{
		if (mBarcode != null) 
		{
			mBarcode.setTileSizeX(tileSizeX);
		}
	}

	@Override
	public void handleTileSizeY(int tileSizeY)
	{
		if (mBarcode != null) 
		{
			mBarcode.setTileSizeY(tileSizeY);
		}
	}

	@Override
	public void handleWidth(int width)
	{
		if (mBarcode != null) 
		{
			mBarcode.setWidth(width);
		}
	}

	@Override
	public void handleHeight(int height)
	{
		if (mBarcode != null) 
		{
			mBarcode.setHeight(height);
		}
	}

	@Override
	public Object getInstance()
	{
		// Returned as Object, so callers must cast it to Barcode; the result is null if
		// handleBegin was never called.
		return mBarcode;
	}

	@Override
	public void handleBegin(de.dorrevia.mtext.editor.model.ImagePropertyMap props)
	{
		mBarcode = new Barcode(props);
	}

	@Override
	public void handleCodeSize(int codeSize)
	{
		if (mBarcode != null) 
		{
			mBarcode.setCodeSize(codeSize);
		}
	}

	@Override
	public void handleContinuation(int continuation)
	{
		if (mBarcode != null) 
		{
			mBarcode.setContinuation(continuation);
		}
	}

	@Override
	public void handleEncoding(int encoding)
	{
		if (mBarcode != null) 
		{
			mBarcode.setEncoding(encoding);
		}
	}

	@Override
	public void handleDataColumns(int dataColumns)
	{
		if (mBarcode != null) 
		{
			mBarcode.setDataColumns(dataColumns);
		}
	}

	@Override
	public void handleErrorLevel(int errorLevel)
	{
		if (mBarcode != null) 
		{
			mBarcode.setErrorLevel(errorLevel);
		}
	}

	@Override
	public void handleOrientation(int orientation)
	{
		if (mBarcode != null) 
		{
			mBarcode.setOrientation(orientation);
		}
	}

	@Override
	public void handleOrientationInverted(int orientationInverted)
	{
		if (mBarcode != null) 
		{
			mBarcode.setOrientationInverted(orientationInverted);
		}
	}

	@Override
	public void handleResolution(int resolution)
	{
		if (mBarcode != null) 
		{
			mBarcode.setResolution(resolution);
		}
	}

	@Override
	public void handleTextFont(String fontName, int fontSize)
	{
		if (mBarcode != null) 
		{
			// Font name and size arrive in one call and are always set as a pair.
			mBarcode.setTextFont(fontName);
			mBarcode.setTextFontSize(fontSize);
		}
	}

	@Override
	public void handleTextPosition(int textPosition)
	{
		if (mBarcode != null) 
		{
			mBarcode.setTextPosition(textPosition);
		}
	}
	
	/**
	 * The barcode is kept, so getInstance still returns it after the end call.
	 */
	@Override
	public void handleEnd()
	{
		// do nothing here!!!
	}

	@Override
	public void handleColorInverted(int colorInverted)
	{
		if (mBarcode != null) 
		{
			mBarcode.setColorInverted(colorInverted);
		}
	}

	@Override
	public void handleRotationCompatibility(int rotationCompatibility)
	{
		if (mBarcode != null) 
		{
			mBarcode.setRotationCompatibility(rotationCompatibility);
		}
	}

	@Override
	public void handleTransparent(boolean value)
	{
		if (mBarcode != null) 
		{
			mBarcode.setTransparent(value);
		}
	}

	@Override
	public void handleInline()
	{
		if (mBarcode != null) 
		{
			// Takes no argument; the call itself marks the barcode inline, and nothing in this
			// handler clears the flag.
			mBarcode.setInline(true);
		}
	}
}
