/*
 * Holds the shared settings of a presentation text data descriptor: a unit base and units per unit
 * base for each axis, plus X and Y extents. Neither constructor assigns them.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;

public abstract class AbstractPresentationTextDataDescriptor extends AbstractParsedStructuredField {

    /**
     * With the defaults, ten inches split into 3000 units gives 300 units per inch on each axis.
     * The extents default to 0.
     */
    public UnitBase mUnitBaseX = UnitBase.TEN_INCHES;
    public UnitBase mUnitBaseY = UnitBase.TEN_INCHES;
    public int mUnitsPerUnitBaseX = 3000;
    public int mUnitsPerUnitBaseY = 3000;
    public int mExtentX;
    public int mExtentY;

    public AbstractPresentationTextDataDescriptor(final int typeID) {
        super(typeID);
    }

    public AbstractPresentationTextDataDescriptor(final int expectedTypeID, final StructuredFieldAccessor accessor) throws IOException {
        super(expectedTypeID, accessor);
    }

}
