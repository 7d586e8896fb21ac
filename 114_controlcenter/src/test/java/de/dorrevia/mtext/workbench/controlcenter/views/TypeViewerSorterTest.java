package de.dorrevia.mtext.workbench.controlcenter.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * Sorting a column: an empty cell ranks against a filled one the same way whichever of the two
 * comes first, so the table sort keeps its contract.
 */
class TypeViewerSorterTest
{
	@Test
	void anEmptyCellRanksOppositeWaysAgainstAFilledOne()
	{
		int emptyFirst = TypeViewerSorter.SORT_NAME.compare(null, null, "Contract");
		int emptySecond = TypeViewerSorter.SORT_NAME.compare(null, "Contract", null);
		assertNotEquals(0, emptyFirst);
		assertEquals(-Integer.signum(emptyFirst), Integer.signum(emptySecond));
	}
}
