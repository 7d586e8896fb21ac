package de.dorrevia.mtext.editor.model;

import de.dorrevia.barcode4j.MTextBarcodeClassResolver;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.datamatrix.DataMatrixBean;
import de.dorrevia.barcode4j.impl.qr.QRCodeBean;
import de.dorrevia.mtext.barcode.Barcode4JQRCodeEncoding;
import de.dorrevia.mtext.barcode.BarcodeType;

import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

import org.krysalis.barcode4j.BarcodeClassResolver;
import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.output.CanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

/**
 * {@link BarcodeGenerator} which uses the open source library barcode4j to generate a barcode.
 */
public class Barcode4jBarcodeGenerator implements org.krysalis.barcode4j.BarcodeGenerator
{
	/**
	 * Indexed by error levels 0 to 3; any other level leaves the bean's own QR error correction
	 * setting in place.
	 */
	private static final char [] QR_ERROR_LEVELS = { 'L', 'M', 'Q', 'H' }; 
	/**
	 * {@link BarcodeClassResolver} which is required to translate the new barcodes added into the MText displayer to
	 * barcode of the barcode4j library.
	 */
	private BarcodeClassResolver mResolver = new MTextBarcodeClassResolver(); 
	
	/** Internal barcode bean of the barcode4j library that is created based on the barcode definition. */
	private AbstractBarcodeBean mBarcodeBean = null;
	
	/** Internal barcode object from the MTextEditor displaying the report. */
	private Barcode mBarcode = null;

	/**
	 * Translates the MText rotation to the rotation from the barcode4j library.
	 * 
	 * @param orientation rotation of the MText from the Barcode object
	 * @return rotation for the barcode4j library.
	 */
	public int translateOrientation(int orientation) 
	{
		// Orientation codes 1, 2 and 3 become 90, 180 and 270 degrees; 0 and every other code give
		// 0.
		int value = 0;
		switch(orientation)
		{
			case 1:
				value = 90;
				break;
			case 2:
				value = 180;
				break;
			case 3:
				value = 270;
				break;
			default:
				value = 0;
		}
		return value;
	}
	
	/**
	 * Converts the integers from the {@link ByteBuffer} to a {@link String}.
	 * 
	 * @param input data buffer, which must be translated into {@link String} format.
	 * @return {@link String} representation of the data buffer.
	 */
	public String translateBarcodeMsg(ByteBuffer input)
	{
		return input.toString();
	}
	
	/**
	 * Maps the barcode type to the name the resolver accepts. CODE39EXTENDED shares "code39" and
	 * is told apart later in initBarcodeBean. Unlisted types throw IllegalArgumentException.
	 */
	private String translateBarcodeType(Barcode barcode)
	{
		String barcodeType = null;
		switch (barcode.getCodeType()) 
		{
			case ECC200:  barcodeType = "datamatrix"; break;
			case PDF417:  barcodeType = "pdf417"; break;
			case CODE128: barcodeType = "code128"; break;
			case CODE39EXTENDED:
			case CODE39: barcodeType = "code39"; break;
			case ITV25:   barcodeType = "intl2of5"; break;
			case QR:      barcodeType = "qr"; break;	
			case EAN128:  barcodeType = "ean128"; break;
			case EAN13:   barcodeType = "ean13"; break;
			case EAN8:    barcodeType = "ean8"; break;
			default: throw new IllegalArgumentException("Unsupported constant for barcode type : "+barcode.getCodeType());
		}
		return barcodeType;
	}
	
	private Dimension translateBarcodeCodeSize(Barcode bcode)
	{
		Dimension size = null;
		int codeSize = bcode.getCodeSize();
		if(codeSize >= 0 && codeSize < 9)
		{
			// code sizes 0..8 map to square matrices from 10x10 up to 26x26
			size = new Dimension(codeSize*2+10,codeSize*2+10);
		} 
		else if((codeSize == 24)) {
			// Code sizes 24 and 26 select the rectangular matrices 8x18 and 12x26.
			size = new Dimension(8,18);
		}
		else if((codeSize == 26)) {
			size = new Dimension(12,26);
		}
		else if(codeSize >= 1001)
		{
			// code size encodes width * 1000 + height
			int width = codeSize / 1000;
			// For example, 16048 gives 16 by 48. Code sizes not matched by any branch return null.
			int height = codeSize % 1000;
			size = new Dimension(width,height);
		}
		return size;
	}
	
	private HumanReadablePlacement translateTextPosition(Barcode bcode)
	{
		HumanReadablePlacement placement = HumanReadablePlacement.HRP_NONE;
		switch(bcode.getTextPosition())
		{
			case 1: 
				placement = HumanReadablePlacement.HRP_TOP; 
				break;
			case 2: 
				placement = HumanReadablePlacement.HRP_BOTTOM;
				break;
		}
		return placement;
	}
	
	/**
	 * Creates a new {@link Barcode4jBarcodeGenerator} for a specific barcode defined via a {@link Barcode} object.
	 * 
	 * @param bcode object that defines the barcode
	 */
	public Barcode4jBarcodeGenerator(Barcode bcode) 
	{
		this.mBarcode = bcode;
		String type = translateBarcodeType(bcode);
	    if (type == null) 
	    {
            throw new NullPointerException("Parameter type must not be null");
        }
	    
	    try 
	    {
            // create barcode generator object via reflection
            Class clazz = mResolver.resolveBean(type);
            // Both resolver and instantiation failures are rethrown as IllegalArgumentException,
            // so a constructed generator always holds a bean.
            mBarcodeBean = (AbstractBarcodeBean)clazz.newInstance();
            mBarcodeBean.doQuietZone(true);
        } 
	    catch(Exception e) 
	    {
        	mBarcodeBean = null;
            throw new IllegalArgumentException("Required barcode not supported by barcode4j: " + bcode,e);
        }
	    
	    // Runs after the bean exists, and initBarcodeBean switches the quiet zone off again.
	    initBarcodeBean(bcode);
	}

	/**
	 * Initializes the barcode4j library with the settings provided in the barcode object.
	 * 
	 * @param bcode object that defines the barcode
	 */
	private void initBarcodeBean(Barcode bcode) 
	{
		// avoid unnecessary quiet zone
		mBarcodeBean.doQuietZone(false);
		
		int dpi = bcode.getResolution();

		// Tile sizes below 1 are raised to 1 so module width and bar height stay positive.
		int tilesizeX = java.lang.Math.max(1, bcode.getTileSizeX());
		int tilesizeY = java.lang.Math.max(1, bcode.getTileSizeY());
		
		// Only the 90 and 270 degree turns swap the tile sizes.
		if((translateOrientation(bcode.getOrientation()) % 180) != 0)
		{
			// swap width/height, if barcode is rotated
			tilesizeX = java.lang.Math.max(1, bcode.getTileSizeY());
			tilesizeY = java.lang.Math.max(1, bcode.getTileSizeX());
		}
		
        // module width
		mBarcodeBean.setModuleWidth( UnitConv.in2mm( 1 / (float) dpi ) * (float) tilesizeX );
		mBarcodeBean.setBarHeight( UnitConv.in2mm( 1 / (float) dpi ) * (float) tilesizeY );
		
		mBarcodeBean.setMsgPosition(translateTextPosition(bcode));
		mBarcodeBean.setFontName(bcode.getTextFont());
		double fontSize = UnitConv.pt2mm(bcode.getTextFontSize());
		mBarcodeBean.setFontSize(fontSize);
		
		// A column count of 0 becomes 1 column.
		if(mBarcodeBean instanceof PDF417Bean)
		{
			((PDF417Bean)mBarcodeBean).setErrorCorrectionLevel(bcode.getErrorLevel());
			((PDF417Bean)mBarcodeBean).setColumns(bcode.getDataColumns() != 0 ? bcode.getDataColumns() : 1);
		}
		// Setting min and max to the same dimension forces that exact matrix size.
		if(mBarcodeBean instanceof DataMatrixBean && bcode.getCodeSize() >= 0)
		{
			Dimension matrixDimension = translateBarcodeCodeSize(bcode);
			((DataMatrixBean)mBarcodeBean).setMinSize(matrixDimension);
			((DataMatrixBean)mBarcodeBean).setMaxSize(matrixDimension);
		}
		
		if(mBarcodeBean instanceof Code39Bean)
		{
			if(bcode.getCodeType() == BarcodeType.CODE39EXTENDED)
			{
				((Code39Bean)mBarcodeBean).setExtendedCharSetEnabled(true);
			}
			// Any non-zero error level adds a checksum for Code 39 and Interleaved 2 of 5.
			if(bcode.getErrorLevel() != 0)
			{
				((Code39Bean)mBarcodeBean).setChecksumMode(ChecksumMode.CP_ADD);
			}
		}
		if(mBarcodeBean instanceof Interleaved2Of5Bean)
		{
			if(bcode.getErrorLevel() != 0)
			{
				((Interleaved2Of5Bean)mBarcodeBean).setChecksumMode(ChecksumMode.CP_ADD);
			}
		}
		
		if(mBarcodeBean instanceof QRCodeBean)
		{
			QRCodeBean qrBarcodeBean = ((QRCodeBean)mBarcodeBean);
			if(bcode.getErrorLevel() >= 0 && bcode.getErrorLevel() <= 3)
			{
				qrBarcodeBean.setErrorCorrectionLevel(QR_ERROR_LEVELS[bcode.getErrorLevel()]);
			}
			
			// Encoding 0 means automatic and is decided per message in encodeMsg. Indexes beyond
			// the enum are ignored.
			if(bcode.getEncoding() > 0)
			{
				Barcode4JQRCodeEncoding [] vals = Barcode4JQRCodeEncoding.values();
				if(bcode.getEncoding() < vals.length)
				{
					qrBarcodeBean.setEncoding(vals[bcode.getEncoding()].getEncoding());
				}
			}
		}
	}

	/**
	 * @see org.krysalis.barcode4j.BarcodeGenerator#calcDimensions(java.lang.String)
	 */
	@Override
	public BarcodeDimension calcDimensions(String msg) 
	{
		// calculate the dimensions of the barcode
		return mBarcodeBean.calcDimensions(encodeMsg(msg));
	}
	
	/**
	 * Keeps only the low 8 bits of each char, one byte per char. A char above 0xFF loses its high
	 * byte, so 0x0141 becomes 0x41.
	 */
	byte[] getMsgBytes(String msg) 
    {
        byte [] result = new byte[msg.length()];
        for (int i = 0; i < msg.length(); i++) 
        {
            result[i] = (byte)(msg.charAt(i) & 0xFF);
        }
        return result;
    }
	
	/**
	 * @see org.krysalis.barcode4j.BarcodeGenerator#generateBarcode(org.krysalis.barcode4j.output.CanvasProvider,java.lang.String)
	 */
	@Override
	public void generateBarcode(CanvasProvider canvas, String msg) 
	{
		// The message goes through encodeMsg here and in calcDimensions, so the measured content
		// and the drawn content match.
		msg = encodeMsg(msg);
		mBarcodeBean.generateBarcode(canvas, msg);
	}

	/**
	 * Reinterprets each char's low byte in the charset the symbology expects: cp437 for PDF417 and
	 * ISO-8859-1 for DataMatrix. Chars up to 0xFF come through the ISO-8859-1 round trip
	 * unchanged.
	 */
	private String encodeMsg(String msg)
	{
		// ensure that the charset expected by the barcode type is used
		try
		{
			if(mBarcodeBean instanceof PDF417Bean)
			{    
				byte [] bytes = getMsgBytes(msg);
				msg = new String(bytes, "cp437");
			}
			
			if(mBarcodeBean instanceof DataMatrixBean)
			{
				byte [] bytes = getMsgBytes(msg);
				msg = new String(bytes, "ISO-8859-1");
			}
			
			if(mBarcodeBean instanceof QRCodeBean)
			{
				if(this.mBarcode.getEncoding() == 0)
				{
					// auto encoding => check for the required charset to use
					final CharsetEncoder isoEncoder = StandardCharsets.ISO_8859_1.newEncoder();
					// Switches to UTF-8 only when the text has chars outside ISO-8859-1. The
					// setting then stays on the bean for later messages.
					if(isoEncoder.canEncode(msg) == false)
					{
						((QRCodeBean)mBarcodeBean).setEncoding("UTF-8");
					}
				}
			}
		}			
		catch(UnsupportedEncodingException e)
		{
			// ignored, the message is used as it is
		}
		
		return msg;
	}
	
	/**
	 * Returns degrees, not the raw orientation code.
	 */
	public int getOrientation() {	
		return this.translateOrientation(this.mBarcode.getOrientation());
	}

	public String getMsg() {
		return this.translateBarcodeMsg(this.mBarcode.getData());
	}
	
	public boolean isTransparent() {
		return mBarcode.isTransparent();
	}
	
	public AbstractBarcodeBean getBarcodeBean() {
		return mBarcodeBean;
	}
}
