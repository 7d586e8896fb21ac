/*
 * Converts font design units to PDF-side values: scales by the head table's units per em into
 * 300-dpi dots at the given size, then converts to millipoints and multiplies by 1000.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeHeadTable;
import de.dorrevia.mtext.fop.fonts.opentype.TableDirectory;

public class TFM2PCLUnitConverter extends PCLScalableFontUnitConverter {

    private static final double PRINTER_RESOLUTION = 300;
    private static final double INCH_TO_MILIPOINTS = 72000;
    private static final double MEASURE_SIZE_FACTOR = 1;

    private final int mUPEM;

    public TFM2PCLUnitConverter(TableDirectory tableDir)
    {
        super(tableDir);

        OpenTypeHeadTable headTable = (OpenTypeHeadTable) tableDir
            .getMandatoryTable("head");
        mUPEM = headTable.getUPEM();
    }

    @Override
    public int convert(int value, int fontSize)
    {
        // E.g. a fontSize of 12000 gives 50 dots per em; a value of 1000 at UPEM 2048 rounds to 24
        // dots, which gives 5760 and then 5760000.
        int emSize = (int)Math.round((fontSize / INCH_TO_MILIPOINTS) * PRINTER_RESOLUTION);
        int ret = (int) Math.round (((double)value / mUPEM * emSize) * MEASURE_SIZE_FACTOR);

        // From the font definitions take font width in PCL terms
        // to PDF terms to obtain the correct values...
        ret = (int) ((ret / PRINTER_RESOLUTION) * INCH_TO_MILIPOINTS);

        ret *= 1000;
        return ret;
    }
}
