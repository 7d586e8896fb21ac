package de.dorrevia.mtext.pclbox.internal.common;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;

/**
 * Checksums of PCL soft font data: the bytes of the checked range, the trailing checksum byte
 * included, must add up to 0 modulo 256.
 */
public class PCLChecksums {

	private PCLChecksums() {
	} // nop

	/**
	 * Checks the bytes from start (inclusive) to end (exclusive).
	 *
	 * @throws PCLDataException if the sum is not 0 modulo 256.
	 */
	public static void validateChecksum(byte[] data, int start, int end) throws PCLDataException {
		int sum = 0;
		for (int i = start; i < end; i++) {
			sum += data[i] & 0xFF;
		}
		if ((sum & 0xFF) != 0) {
			throw new PCLDataException(String.format("Invalid checksum: bytes %s to %s add up to %s modulo 256, expected 0.",
					start, end - 1, sum & 0xFF));
		}
	}
}
