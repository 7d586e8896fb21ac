package de.dorrevia.imagedebugger;

import java.util.Arrays;

/**
 * Utility class for hex dumps.
 */
public class HexDumpUtil {
	private final static int DUMP_ROW_LENGTH = 16;
	private final static int DUMP_BLOCK_LENGTH = 4;
	private final static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private HexDumpUtil() {
	}

	/**
	 * Create a hex dump of a byte buffer in HTML format. The data is shortend to a maximum
	 * length.
	 *
	 * @param data byte buffer to dump.
	 * @param maxLength maximum output length.
	 * @return HTML hex dump.
	 */
	public static String format(byte[] data, int maxLength) {
		StringBuilder sb = new StringBuilder();
		// Each byte takes 3 characters ("XX "), plus one extra space per 4-byte block: 16*3+4 = 52
		// characters.
		char[] lineLeft = new char[DUMP_ROW_LENGTH * 3 + DUMP_ROW_LENGTH / DUMP_BLOCK_LENGTH];
		int[] lineRight = new int[DUMP_ROW_LENGTH];
		int length = data.length;
		boolean maxLengthExceeded = false;
		if(length > maxLength) {
			length = maxLength;
			maxLengthExceeded = true;
		}
		// Ceiling division, so 17 bytes give 2 rows. Empty data gives 0 rows and an empty result.
		int rowCount = (length + DUMP_ROW_LENGTH - 1) / DUMP_ROW_LENGTH;
		for(int row = 0; row < rowCount; row++) {
			Arrays.fill(lineLeft, ' ');
			// -1 marks a column with no printable byte, including the padding after the last byte
			// of the final row. It is drawn as a red dot.
			Arrays.fill(lineRight, -1);
			for(int column = 0; column < DUMP_ROW_LENGTH; column++) {
				int blockIndex = column / DUMP_BLOCK_LENGTH;
				int index = row * DUMP_ROW_LENGTH + column;
				if(index < length) {
					// Masking makes negative bytes 128..255 instead of sign-extended values.
					int dataElement = ((int) data[index]) & 0xFF;
					// For column 5 (block 1), the digits go to 15+1=16 and 17.
					lineLeft[column * 3 + blockIndex] = HEX_CHARS[(dataElement >> 4) & 0x0F];
					lineLeft[column * 3 + blockIndex + 1] = HEX_CHARS[dataElement & 0x0F];
					if(dataElement >= 32 && dataElement < 128) {
						lineRight[column] = dataElement;
					}
				}
			}
			sb.append(lineLeft);
			sb.append("| ");
			for(int column = 0; column < lineRight.length; column++) {
				if(lineRight[column] >= 0) {
					// Printable bytes are written as numeric entities, so characters like '<' or
					// '&' cannot break the HTML.
					sb.append("&#" + lineRight[column] + ";");
				}
				else{
					sb.append("<font color=\"red\">.</font>");
				}
			}
			sb.append("\n");
		}
		if(maxLengthExceeded) {
			sb.append("...\n");
		}
		return sb.toString();
	}
}
