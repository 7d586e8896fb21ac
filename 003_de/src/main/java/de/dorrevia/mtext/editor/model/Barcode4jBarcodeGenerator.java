/*
 * Turns a Barcode description into a configured barcode4j bean that measures and draws the symbol.
 * The constructor maps the barcode type to a bean name and has the resolver instantiate that bean.
 * initBarcodeBean then copies resolution, tile sizes, orientation, text settings and the
 * per-symbology settings onto it. calcDimensions and generateBarcode both pass the message through
 * encodeMsg first, so the measured and the drawn text match.
 */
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

public class Barcode4jBarcodeGenerator implements BarcodeGenerator {

	/**
	 * Indexed by error level 0 to 3, running from L up to H.
	 */
	private static final char[] QR_ERROR_LEVELS = new char[] { 'L', 'M', 'Q', 'H' };

	private BarcodeClassResolver mResolver = new MTextBarcodeClassResolver();

	private AbstractBarcodeBean mBarcodeBean = null;

	private Barcode mBarcode = null;

	/**
	 * Codes 1, 2 and 3 give 90, 180 and 270 degrees; any other value gives 0.
	 */
	public int translateOrientation(int orientation) {
		switch (orientation) {
			case (1):
				return 90;
			case (2):
				return 180;
			case (3):
				return 270;
			default:
				return 0;
		}
	}

	public String translateBarcodeMsg(ByteBuffer input) {
		return input.toString();
	}

	/**
	 * Both Code 39 variants share one bean, and extended mode is switched on later in
	 * initBarcodeBean. Unlisted types reach the exception, so null is never returned.
	 */
	private String translateBarcodeType(Barcode barcode) {
		switch (barcode.getCodeType()) {
			case ECC200:
				return "datamatrix";
			case PDF417:
				return "pdf417";
			case CODE39:
			case CODE39EXTENDED:
				return "code39";
			case ITV25:
				return "intl2of5";
			case CODE128:
				return "code128";
			case QR:
				return "qr";

			case EAN128:
				return "ean128";
			case EAN13:
				return "ean13";
			case EAN8:
				return "ean8";
		}

		throw new IllegalArgumentException("Unsupported constant for barcode type : " + barcode.getCodeType());
	}

	// Maps the code size either to a square symbol (0..8), one of the two
	// rectangular sizes (24, 26) or an explicit width * 1000 + height.
	private Dimension translateBarcodeCodeSize(Barcode bcode) {
		int codeSize = bcode.getCodeSize();

		int quiet = 10;

		// Square sizes grow by two modules per step: code size 0 gives 10 x 10, 3 gives 16 x 16
		// and 8 gives 26 x 26.
		if (codeSize >= 0 && codeSize < 9) {
			return new Dimension(codeSize * 2 + quiet, codeSize * 2 + quiet);
		} else if (codeSize == 24) {
			return new Dimension(8, 18);
		} else if (codeSize == 26) {
			return new Dimension(12, 26);
		} else if (codeSize >= 1001) {
			int width = codeSize / 1000;
			int height = codeSize % 1000;

			return new Dimension(width, height);
		}
		return null;
	}

	/**
	 * Position 1 puts the human-readable text above, 2 puts it below, and any other value hides
	 * it.
	 */
	private HumanReadablePlacement translateTextPosition(Barcode bcode) {
		switch (bcode.getTextPosition()) {
			// above
			case 1:
				return HumanReadablePlacement.HRP_TOP;
			// below
			case 2:
				return HumanReadablePlacement.HRP_BOTTOM;
			default:
				return HumanReadablePlacement.HRP_NONE;
		}
	}

	/**
	 * Failures while resolving or instantiating the bean are rethrown as IllegalArgumentException
	 * naming the barcode. Unknown types already throw in translateBarcodeType, so a constructed
	 * generator always holds a bean.
	 */
	public Barcode4jBarcodeGenerator(Barcode bcode) {

		mBarcode = bcode;

		String type = translateBarcodeType(bcode);

		if (type == null) {
			throw new NullPointerException("Parameter type must not be null");
		} else {
			try {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Class clazz = mResolver.resolveBean(type);
				mBarcodeBean = (AbstractBarcodeBean) clazz.newInstance();

				mBarcodeBean.doQuietZone(true);

			} catch (Exception e) {
				mBarcodeBean = null;
				throw new IllegalArgumentException("Required barcode not supported by barcode4j: " + bcode, e);
			}
		}

		initBarcodeBean(bcode);

	}

	private void initBarcodeBean(Barcode bcode) {

		// This overrides the quiet zone enabled in the constructor, so the bean adds none of its
		// own.
		mBarcodeBean.doQuietZone(false);

		// Resolution
		int dpi = bcode.getResolution();

		// Tile sizes below 1 count as 1. A module spans tile-size pixels at the resolution,
		// expressed in millimetres: at 254 dpi one pixel is 0.1 mm, so an X tile size of 3 gives a
		// 0.3 mm module width.
		int tilesizeX = Math.max(1, bcode.getTileSizeX());
		int tilesizeY = Math.max(1, bcode.getTileSizeY());

		// At 90 or 270 degrees the symbol lies on its side, so the two tile sizes swap axes.
		if ((translateOrientation(bcode.getOrientation()) % 180) != 0) {
			tilesizeX = Math.max(1, bcode.getTileSizeY());
			tilesizeY = Math.max(1, bcode.getTileSizeX());
		}

		// module width
		mBarcodeBean.setModuleWidth(UnitConv.in2mm(1.0f / dpi) * tilesizeX);

		// bar height
		mBarcodeBean.setBarHeight(UnitConv.in2mm(1.0f / dpi) * tilesizeY);

		// text position
		mBarcodeBean.setMsgPosition(translateTextPosition(bcode));

		// text font
		mBarcodeBean.setFontName(bcode.getTextFont());

		// text font size
		double fontSize = UnitConv.pt2mm(bcode.getTextFontSize());

		// The size arrives in points and is set in millimetres, so 10 pt becomes about 3.53 mm.
		mBarcodeBean.setFontSize(fontSize);

		// A data column count of zero is replaced by 1.
		if (mBarcodeBean instanceof PDF417Bean) {

			// Error level
			((PDF417Bean) mBarcodeBean).setErrorCorrectionLevel(bcode.getErrorLevel());

			// data columns
			((PDF417Bean) mBarcodeBean).setColumns(bcode.getDataColumns() != 0 ? bcode.getDataColumns() : 1);
		}

		// Set barcodesize for datamatrix
		if (mBarcodeBean instanceof DataMatrixBean && bcode.getCodeSize() >= 0) {

			// Setting equal minimum and maximum fixes the symbol size; unrecognised code sizes
			// pass null here.
			Dimension matrixDimension = translateBarcodeCodeSize(bcode);
			((DataMatrixBean) mBarcodeBean).setMinSize(matrixDimension);
			((DataMatrixBean) mBarcodeBean).setMaxSize(matrixDimension);
		}

		// Any nonzero error level adds a checksum, both here and for Interleaved 2 of 5 below.
		if (mBarcodeBean instanceof Code39Bean) {

			// extended
			if (bcode.getCodeType() == BarcodeType.CODE39EXTENDED) {
				((Code39Bean) mBarcodeBean).setExtendedCharSetEnabled(true);
			}

			// checksum
			if (bcode.getErrorLevel() != 0) {
				((Code39Bean) mBarcodeBean).setChecksumMode(ChecksumMode.CP_ADD);
			}
		}

		if (mBarcodeBean instanceof Interleaved2Of5Bean) {

			// checksum
			if (bcode.getErrorLevel() != 0) {
				((Interleaved2Of5Bean) mBarcodeBean).setChecksumMode(ChecksumMode.CP_ADD);
			}
		}

		if (mBarcodeBean instanceof QRCodeBean) {

			QRCodeBean qrBarcodeBean = (QRCodeBean) mBarcodeBean;

			if (bcode.getErrorLevel() >= 0 && bcode.getErrorLevel() <= 3) {
				qrBarcodeBean.setErrorCorrectionLevel(QR_ERROR_LEVELS[bcode.getErrorLevel()]);
			}

			// Encoding 0 is automatic and is decided per message in encodeMsg. Values from 1 up to
			// the last enum index pick that constant; all other values are ignored.
			if (bcode.getEncoding() > 0) {
				Barcode4JQRCodeEncoding[] vals = Barcode4JQRCodeEncoding.values();
				if (bcode.getEncoding() < vals.length) {
					qrBarcodeBean.setEncoding(vals[bcode.getEncoding()].getEncoding());
				}
			}
		}
	}

	/**
	 * Computes a {@link BarcodeDimension}.
	 *
	 * @return BarcodeDimension The BarcodeDimension instance containing the
	 *         computed dimensions
	 */
	public BarcodeDimension calcDimensions(String msg) {
		return mBarcodeBean.calcDimensions(encodeMsg(msg));
	}

	// keeps only the low byte of each character
	byte[] getMsgBytes(String msg) {
		// Each char keeps only its low 8 bits: 0xE9 stays 0xE9, while U+0141 becomes 0x41.
		byte result[] = new byte[msg.length()];

		for (int i = 0; i < msg.length(); i++) {

			result[i] = (byte) (msg.charAt(i) & 0xff);
		}
		return result;
	}

	/**
	 * Generates the barcode.
	 *
	 * @param canvas The canvas to receive the results of the barcode generation.
	 * @param msg The message to encode in the barcode
	 */
	public void generateBarcode(CanvasProvider canvas, String msg) {
		msg = encodeMsg(msg);
		mBarcodeBean.generateBarcode(canvas, msg);
	}

	private String encodeMsg(String msg) {

		try {

			// PDF417 text is cut to bytes and reread as cp437, so characters above 0x7F take the
			// cp437 meaning of their byte code.
			if (mBarcodeBean instanceof PDF417Bean) {
				byte[] bytes = getMsgBytes(msg);

				msg = new String(bytes, "cp437");
			}

			// The ISO-8859-1 round trip keeps U+0000 to U+00FF unchanged and folds higher
			// characters onto their low byte; for example, U+0141 becomes 'A'.
			if (mBarcodeBean instanceof DataMatrixBean) {
				byte[] bytes = getMsgBytes(msg);

				msg = new String(bytes, "ISO-8859-1");
			}

			// A message outside ISO-8859-1 switches the bean to UTF-8. Nothing switches it back,
			// so later messages on this generator stay UTF-8 as well.
			if (mBarcodeBean instanceof QRCodeBean && mBarcode.getEncoding() == 0) {
				// check if all characters can be encoded using ISO-8859-1 otherwise
				// switch to UTF-8
				CharsetEncoder isoEncoder = StandardCharsets.ISO_8859_1.newEncoder();
				if (!isoEncoder.canEncode(msg)) {
					((QRCodeBean) mBarcodeBean).setEncoding("UTF-8");
				}
			}

		} catch (UnsupportedEncodingException e) {
		}

		return msg;
	}

	public int getOrientation() {
		return translateOrientation(mBarcode.getOrientation());
	}

	public String getMsg() {
		return translateBarcodeMsg(mBarcode.getData());
	}

	public boolean isTransparent() {
		return mBarcode.isTransparent();
	}

	public AbstractBarcodeBean getBarcodeBean() {
		return mBarcodeBean;
	}
}
