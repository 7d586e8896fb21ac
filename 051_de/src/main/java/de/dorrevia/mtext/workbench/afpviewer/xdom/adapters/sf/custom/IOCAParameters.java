/*
 * Name and value pair describing one image-content parameter for display. Every constructor stores
 * the name unchanged and turns the value into a string at once. The overloads accept plain text, a
 * primitive or boxed integer, or one of several image, colour and unit types. Each object value is
 * converted through its own toString, so the stored text is whatever that type prints.
 * EntryIOCAAdapter shows each pair as a row, and EntryIOCAHandler joins the pairs as "name =
 * value".
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.ioca.IOCAAlgorithmType;
import de.dorrevia.mtext.afpbox.ioca.IOCAApplicabilityArea;
import de.dorrevia.mtext.afpbox.ioca.IOCABitOrder;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetCategory;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetIdentifier;
import de.dorrevia.mtext.afpbox.ioca.IOCAObjectType;
import de.dorrevia.mtext.afpbox.ioca.IOCARecordingAlgorithm;
import de.dorrevia.mtext.afpbox.layout.UnitBase;

public class IOCAParameters {



    /**
     * Serves as the row label in EntryIOCAAdapter and as the left side of each pair in
     * parametersAsString.
     */
    private final String mParameter;
    /**
     * Always held as text, so display code never needs to know which overload built the pair.
     */
    private final String mValue;

    /**
     * The only overload that accepts a null value, storing it as given.
     */
    public IOCAParameters(String parameter, String value) {
        mParameter = parameter;
        mValue = value;
    }

    /**
     * The value 300 is stored as "300".
     */
    public IOCAParameters(String parameter, int value) {
        mParameter = parameter;
        mValue = Integer.toString(value);
    }

    /**
     * A null Integer makes toString throw here, so callers must pass a non-null value. The same
     * precondition holds for every object overload below.
     */
    public IOCAParameters(String parameter, Integer value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    /**
     * Enum and colour values are stored as their toString text, so the label shown depends on how
     * each of these types prints itself.
     */
    public IOCAParameters(String parameter, IOCAObjectType value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, UnitBase value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, IOCACompressionAlgorithm value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, IOCARecordingAlgorithm value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, IOCABitOrder value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, AFPColorSpace value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, IOCAAlgorithmType value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, IOCAApplicabilityArea value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, IOCAFunctionSetCategory value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, IOCAFunctionSetIdentifier value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, AFPProcessColor value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public IOCAParameters(String parameter, AFPColor value) {
        mParameter = parameter;
        mValue = value.toString();
    }

    public String getParameter() {
        return mParameter;
    }


    public String getValue() {
        return mValue;
    }
}
