/*
 * Holds the value and label tables that barcode property editors offer, and decides whether a
 * named barcode property applies to a given code type and engine. Property names come either bare,
 * such as "WIDTH", or wrapped, as in "BARCODE_WIDTH_PROPERTY", which is what
 * BarcodeProperties.toString produces. extractBarcodePropertyName strips the wrapper, and the rest
 * is mapped to a BarcodeProperties constant. isValidProperty switches on that constant.
 * isBarcodeProperty only tests whether such a constant exists.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.barcode.Barcode4JQRCodeEncoding;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;

public class BarcodePropertyHelper
{
	/**
	 * isValidProperty compares these names against codeType case-insensitively.
	 */
	public static String[] CODE_TYPE_VALUES = new String[] { "CODE128", "CODE39", "CODE39EXTENDED", "EAN128", "EAN13", "EAN8", "ECC200", "ITV25", "PDF417", "QR" };

	/**
	 * Parallel to CODE_ECC200_SIZE_DESCRIPTIONS: both hold 29 entries, and index i of one is
	 * labelled by index i of the other. For example, value 0 at index 1 is shown as "10x10". Keep
	 * the two arrays the same length and order.
	 */
	public static Integer[] CODE_ECC200_SIZE_VALUES =
	  new Integer[] { Integer.valueOf(-1), Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer
	    .valueOf(7), Integer.valueOf(8), Integer.valueOf(32032), Integer.valueOf(36036), Integer.valueOf(40040), Integer.valueOf(44044), Integer.valueOf(48048), Integer.valueOf(52052),
	    Integer.valueOf(64064), Integer.valueOf(72072), Integer.valueOf(80080), Integer.valueOf(88088), Integer.valueOf(96096), Integer.valueOf(104104), Integer.valueOf(120120), Integer
	      .valueOf(132132), Integer.valueOf(144144), Integer.valueOf(32008), Integer.valueOf(26012), Integer.valueOf(36016), Integer.valueOf(48016) };

	public static String[] CODE_ECC200_SIZE_DESCRIPTIONS =
	  new String[] { "", "10x10", "12x12", "14x14", "16x16", "18x18", "20x20", "22x22", "24x24", "26x26", "32x32", "36x36", "40x40", "44x44", "48x48", "52x52", "64x64", "72x72", "80x80",
	    "88x88", "96x96", "104x104", "120x120", "132x132", "144x144", "32x8", "26x12", "36x16", "48x16" };

	/**
	 * Parallel to CODE_QR_SIZE_DESCRIPTIONS, with 42 entries each. Value 0 is labelled "Auto" and
	 * value 1 is labelled "21x21".
	 */
	public static Integer[] CODE_QR_SIZE_VALUES =
	  new Integer[] { Integer.valueOf(-1), Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer
	    .valueOf(7), Integer.valueOf(8), Integer.valueOf(9), Integer.valueOf(10), Integer.valueOf(11), Integer.valueOf(12), Integer.valueOf(13), Integer.valueOf(14), Integer.valueOf(15),
	    Integer.valueOf(16), Integer.valueOf(17), Integer.valueOf(18), Integer.valueOf(19), Integer.valueOf(20), Integer.valueOf(21), Integer.valueOf(22), Integer.valueOf(23), Integer
	      .valueOf(24), Integer.valueOf(25), Integer.valueOf(26), Integer.valueOf(27), Integer.valueOf(28), Integer.valueOf(29), Integer.valueOf(30), Integer.valueOf(31), Integer.valueOf(32),
	    Integer.valueOf(33), Integer.valueOf(34), Integer.valueOf(35), Integer.valueOf(36), Integer.valueOf(37), Integer.valueOf(38), Integer.valueOf(39), Integer.valueOf(40) };

	public static String[] CODE_QR_SIZE_DESCRIPTIONS =
	  new String[] { "", "Auto", "21x21", "25x25", "29x29", "33x33", "37x37", "41x41", "45x45", "49x49", "53x53", "57x57", "61x61", "65x65", "69x69", "73x73", "77x77", "81x81", "85x85",
	    "89x89", "93x93", "97x97", "101x101", "105x105", "109x109", "113x113", "117x117", "121x121", "125x125", "129x129", "133x133", "137x137", "141x141", "145x145", "149x149", "153x153",
	    "157x157", "161x161", "165x165", "169x169", "173x173", "177x177" };

	public static String[] ORIENTATION_VALUES = new String[] { "", "0", "90", "180", "270" };
	
	/**
	 * Paired by index with BOOLEAN_VALUES: "" goes with -1, Yes with 1 and No with 0. The labels
	 * are looked up once, when the class loads.
	 */
	public static String[] BOOLEAN_DESCRIPTIONS = new String[] { "", Messages.getString("BooleandPropertyDescriptor.Yes"), Messages.getString("BooleandPropertyDescriptor.No")}; 
	public static Integer[] BOOLEAN_VALUES = new Integer[] {-1, 1, 0};
	
	private static final String BARCODE_PROPERTY_PREFIX = "BARCODE_";

	private static final String BARCODE_PROPERTY_SUFFIX = "_PROPERTY";

	/**
	 * Yields one entry per encoding constant, in declaration order. A null encoding is shown as
	 * "Default".
	 */
	public static String[] getQRCodeEncodings()
	{
		final ArrayList<String> result = new ArrayList<String>();
		for (Barcode4JQRCodeEncoding code : Barcode4JQRCodeEncoding.values())
		{
			final String encoding = code.getEncoding();
			result.add(encoding == null ? "Default" : encoding);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * A null or empty name gives false. Any other name must match a constant once unwrapped,
	 * because Enum.valueOf throws IllegalArgumentException for unknown names and this method does
	 * not catch it.
	 */
	public static boolean isValidProperty(String propertyName, BarcodeEngine barcodeEngine, String codeType)
	{
		if (StringUtilities.isEmpty(propertyName))
			return false;

		propertyName = extractBarcodePropertyName(propertyName);
		switch (BarcodeProperties.valueOf(propertyName))
		{
		// These apply whatever the code type or engine.
		case CODE_TYPE:
		case INPUT:
		case TILESIZE_X:
		case ORIENTATION:
		case ORIENTATION_INVERTED:
		case RESOLUTION:
		case ROTATION_COMPATIBILITY:
		case TRANSPARENT:
		case POSITION_X:
		case POSITION_Y:
		case WIDTH:
		case HEIGHT:
			return true;

		case CODE_ECC200_SIZE:
			if ((codeType != null) && (codeType.equalsIgnoreCase("ECC200")))
				return true;
			return false;

		case CODE_QR_SIZE:
			return false; // disabled

		// Valid for any non-null code type except ECC200 and QR. For example, "EAN13" gives true
		// and "qr" gives false.
		case TILESIZE_Y:
			if ((codeType != null) && (!codeType.equalsIgnoreCase("ECC200")))
			{
				if (!codeType.equalsIgnoreCase("QR"))
					return true;
			}
			return false;

		// Needs both the native engine and CODE39 or CODE39EXTENDED.
		case CONTINUATION:
			if ((isNative(barcodeEngine)) && (codeType != null))
			{
				if (codeType.equalsIgnoreCase("CODE39") || codeType.equalsIgnoreCase("CODE39EXTENDED"))
					return true;
			}
			return false;

		case DATA_COLUMNS:
			if ((codeType != null) && (codeType.equalsIgnoreCase("PDF417")))
				return true;
			return false;

		// Valid only for CODE39, CODE39EXTENDED, PDF417, ITV25 and QR.
		case ERROR_LEVEL:
			if ((codeType != null) && ((codeType.equalsIgnoreCase("CODE39")) || (codeType.equalsIgnoreCase("CODE39EXTENDED")) || (codeType.equalsIgnoreCase("PDF417")) || (codeType
			  .equalsIgnoreCase("ITV25")) || (codeType.equalsIgnoreCase("QR"))))
				return true;
			return false;

		// These never apply, whatever the code type or engine.
		case TEXT_POSITION:
		case FONT_NAME:
		case FONT_SIZE:
			return false;

		case COLOR_INVERTED:
			return isNative(barcodeEngine);

		case ENCODING:
			if ((codeType != null) && (isNative(barcodeEngine)))
				if ((codeType.equalsIgnoreCase("ECC200")) || (codeType.equalsIgnoreCase("CODE128")))
					return true;
			return false;

		// The reverse of ENCODING: this needs a non-native engine and the code type QR.
		case QR_ENCODING:
			if ((codeType != null) && (!isNative(barcodeEngine)))
				return codeType.equalsIgnoreCase("QR");
			return false;
		}

		// Every current constant has its own case, so this line is reached only by constants added
		// later, which then count as valid.
		return true;
	}

	/**
	 * Strips the wrapper only when both the prefix and the suffix are present.
	 * "BARCODE_WIDTH_PROPERTY" becomes "WIDTH", while "BARCODE_WIDTH" and "WIDTH" stay as they
	 * are.
	 */
	private static String extractBarcodePropertyName(String propertyName)
	{
		if (propertyName.startsWith(BARCODE_PROPERTY_PREFIX) && propertyName.endsWith(BARCODE_PROPERTY_SUFFIX))
			propertyName = propertyName.substring(BARCODE_PROPERTY_PREFIX.length(), propertyName.length() - BARCODE_PROPERTY_SUFFIX.length());
		return propertyName;
	}

	private static boolean isNative(BarcodeEngine barcodeEngine)
	{
		return false;
	}

	/**
	 * The name must not be null, because stripping runs before the try block.
	 */
	public static boolean isBarcodeProperty(String propertyName)
	{
		propertyName = extractBarcodePropertyName(propertyName);
		try
		{
			// Enum.valueOf never returns null, so a known name gives true. An unknown name throws,
			// and the catch turns that into false.
			return BarcodeProperties.valueOf(propertyName) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static enum BarcodeProperties
	{
		CODE_TYPE, CODE_ECC200_SIZE, CODE_QR_SIZE, INPUT, TILESIZE_X, TILESIZE_Y, CONTINUATION, DATA_COLUMNS, ERROR_LEVEL, ORIENTATION, ORIENTATION_INVERTED, RESOLUTION, TEXT_POSITION, FONT_NAME, FONT_SIZE, COLOR_INVERTED, ROTATION_COMPATIBILITY, TRANSPARENT, ENCODING, QR_ENCODING, POSITION_X, POSITION_Y, WIDTH, HEIGHT;

		@Override
		public String toString()
		{
			// The wrapped form round-trips: WIDTH.toString() gives "BARCODE_WIDTH_PROPERTY", which
			// extractBarcodePropertyName turns back into "WIDTH".
			return "BARCODE_" + name() + "_PROPERTY";
		}
	}
}
