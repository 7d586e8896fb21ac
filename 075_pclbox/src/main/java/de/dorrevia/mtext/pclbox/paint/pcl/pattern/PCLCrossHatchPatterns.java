/*
 * Builds a read-only table of six predefined cross-hatch patterns, keyed by pattern IDs 1 to 6,
 * once at class load. Each entry is an 8 by 8 pattern at 300 by 300 resolution, and its rows are
 * given as one packed byte per row, decoded from the hex strings.
 */
package de.dorrevia.mtext.pclbox.paint.pcl.pattern;

import de.dorrevia.mtext.pclbox.internal.common.HexDataUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PCLCrossHatchPatterns
{
	private static final int CROSS_HATCH_PATTERN_SIZE = 8;
	private static final int CROSS_HATCH_PATTERN_RESOLUTION = 300;

	public static final Map<Integer, PCLPattern> INSTANCES;

	static
	{
		Map<Integer, PCLPattern> crossHatchPatterns = new LinkedHashMap<>();

		crossHatchPatterns.put(1, makeCrossHatchPattern(1, HexDataUtil.hexToBytes("ff 00 00 00 00 00 00 00")));
		crossHatchPatterns.put(2, makeCrossHatchPattern(2, HexDataUtil.hexToBytes("80 80 80 80 80 80 80 80")));
		crossHatchPatterns.put(3, makeCrossHatchPattern(3, HexDataUtil.hexToBytes("01 02 04 08 10 20 40 80")));
		crossHatchPatterns.put(4, makeCrossHatchPattern(4, HexDataUtil.hexToBytes("80 40 20 10 08 04 02 01")));
		crossHatchPatterns.put(5, makeCrossHatchPattern(5, HexDataUtil.hexToBytes("ff 80 80 80 80 80 80 80")));
		crossHatchPatterns.put(6, makeCrossHatchPattern(6, HexDataUtil.hexToBytes("81 42 24 18 18 24 42 81")));

		// The unmodifiable view keeps callers from changing the shared table, and the
		// LinkedHashMap keeps iteration in ID order.
		INSTANCES = Collections.unmodifiableMap(crossHatchPatterns);
	}

	private PCLCrossHatchPatterns()
	{
		// empty
	}

	private static PCLPattern makeCrossHatchPattern(int patternID, byte[] packedData)
	{
		return new PCLPattern(
				PCLPattern.PCLPatternType.CROSS_HATCH, patternID,
				CROSS_HATCH_PATTERN_SIZE, CROSS_HATCH_PATTERN_SIZE,
				packedData,
				CROSS_HATCH_PATTERN_RESOLUTION, CROSS_HATCH_PATTERN_RESOLUTION);
	}
}
