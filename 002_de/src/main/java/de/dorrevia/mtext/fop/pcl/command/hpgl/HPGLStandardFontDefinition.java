package de.dorrevia.mtext.fop.pcl.command.hpgl;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLTypeface;

import java.util.EnumSet;
import java.util.Iterator;

import org.apache.fop.fonts.FontTriplet;

/**
 * Class for the Select Standard Font Definition (SD) command.
 * 
 */
public class HPGLStandardFontDefinition extends HPGLCommand {

    /**
     * ordinal() + 1 is the SD parameter number, so the order of these constants must not change.
     */
    public enum Characteristic {
        // Allt efter Parameternummer
        SYMBOL_SET, FONT_SPACING, PITCH, HEIGHT, POSTURE, STROKE_WEIGHT, TYPEFACE
    };

    public enum Posture {
        UPRIGHT, ITALIC
    };

    public enum StrokeWeight {
        /**
         * Values written as the stroke weight parameter; getStrokeWeight maps font weights onto
         * them.
         */
        LIGHT(-3), MEDIUM(0), BOLD(+3);

        private final int mValue;

        StrokeWeight(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return (this.mValue);
        }
    };

    /**
     * Constructor for this class building the SD command from a font. 
     * @param font the PCL typeface
     * @param size the font size in millipoints
     * @param codepage the codepage providing the symbol set
     * @param triplet the font triplet providing style and weight
     */
    public HPGLStandardFontDefinition(PCLTypeface font, int size, PCLCodepage codepage, FontTriplet triplet) {
        // Size is in millipoints, e.g. 12000 gives 12.0 points and a pitch of 120 / 12 = 10.
        final double pointSize = (size / 1000.0);
        final double pitch = (120.0 / pointSize);
        // Kinds 1 to 7 are written in fixed order; posture is its ordinal, 0 upright or 1 italic.
        commandString = ("SD1," + codepage.getPclSymbolSet().getIntId() + ",2," + (font.isProportional() ? 1 : 0)
        		+ ",3," + formatDouble(pitch) + ",4,"
                + formatDouble(pointSize) + ",5," + getPosture(triplet.getStyle()).ordinal() + ",6,"
                + getStrokeWeight(triplet.getWeight()).getValue() + ",7," + font.getFontId(size));
    }

    /**
     * Constructor for this class taking several parameters. The parameters are set as properties of the
     * instance.
     * @param items the HPGL characteristics that are to be set
     * @param values an array of values, which is parallel to the characteristics list
     */
    public HPGLStandardFontDefinition(EnumSet<Characteristic> items, Object[] values) {

        StringBuffer command = new StringBuffer("SD");

        // An EnumSet iterates in ordinal order, not in the caller's order, so values must be
        // listed in that order.
        Iterator<Characteristic> iter = items.iterator();
        int index = 0;
        while (iter.hasNext()) {
            if (index > 0) {
                command.append(',');
            }
            Characteristic characteristic = iter.next();
            command.append(characteristic.ordinal() + 1 + ",");
            // values needs at least as many entries as items; a null entry throws on toString.
            Object value = values[index];
            // Only Double and Float are rounded to two decimals; other Numbers are written via
            // toString.
            if (value instanceof Double || value instanceof Float) {
                command.append(formatDouble(((Number) value).doubleValue()));
            } else {
                command.append(value.toString());
            }
            index++;
        }
        this.commandString = command.toString();
    }

    /**
     * gets the postures
     * @param style a description of a posture
     * @return the posture
     */
    public static Posture getPosture(final String style) {
        // Only "italic", in any case, maps to ITALIC; every other style is upright, and a null
        // style throws.
        return style.equalsIgnoreCase("italic") ? Posture.ITALIC : Posture.UPRIGHT;
    }

    /**
     * get the stroke weights
     * @param value the font weight
     * @return the weight
     */
    public static StrokeWeight getStrokeWeight(final int value) {
        // Only the exact weights 200, 400 and 700 are distinguished; e.g. 300 or 900 fall back to
        // MEDIUM.
        switch (value) {
            case 200:
                return StrokeWeight.LIGHT;
            case 400:
                return StrokeWeight.MEDIUM;
            case 700:
                return StrokeWeight.BOLD;
            default:
                return StrokeWeight.MEDIUM;
        }
    }
}
