/*
 * Adapts a font unit converter so both convertX overloads delegate to the subclass's convert with
 * scale 1, ignoring isQuarterDots; subclasses reach the table directory through mTableDir.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.fonts.opentype.TableDirectory;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontMetrics;

public abstract class PCLScalableFontUnitConverter extends PCLSoftFontMetrics.UnitConverter {

	protected final TableDirectory mTableDir;

	protected PCLScalableFontUnitConverter(TableDirectory tableDir) {
		mTableDir = tableDir;
	}

	public abstract int convert(int value, int scale);

	@Override
	public double convertX(double value, boolean isQuarterDots) {
		return convert((int) value, 1);
	}

	@Override
	public int convertX(int value, boolean isQuarterDots) {
		return convert(value, 1);
	}
}
