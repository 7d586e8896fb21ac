/*
 * Scales a glyph metric from the font's design units to a 1000-unit em, using the head table's
 * units per em, then multiplies by the font size.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeHeadTable;
import de.dorrevia.mtext.fop.fonts.opentype.TableDirectory;

public class TTF2PDFUnitConverter extends PCLScalableFontUnitConverter {

	private final int mUPEM;

	public TTF2PDFUnitConverter(TableDirectory tableDir) {

		super(tableDir);
		final OpenTypeHeadTable headTable = (OpenTypeHeadTable) tableDir.getMandatoryTable("head");
		this.mUPEM = headTable.getUPEM();
	}

	@Override
	public int convert(final int value, final int fontSize) {

		final int ret;
		if (value < 0) {
			final long rest1 = value % this.mUPEM;
			final long storrest = (1000 * rest1);
			final long ledd2 = (storrest != 0 ? (rest1 / storrest) : 0);
			ret = -(-1000 * value / this.mUPEM - (int) ledd2);
		} else {
			// Splitting into quotient and remainder keeps value * 1000 from overflowing; with 2048
			// units per em, 1024 gives 0 + 1024000 / 2048 = 500.
			ret = (value / this.mUPEM * 1000 + value % this.mUPEM * 1000 / this.mUPEM);
		}
		return ret * fontSize;
	}
}
