/*
 * Element and attribute names shared by the serializer and the content handler; changing one name
 * stops XML already written from being read back.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

/**
 * XML constants.
 */
public class OutputMarkingXMLConst
{
    /**
     * The content handler factory registers for this namespace, and the content handler ignores
     * any element outside it.
     */
    public static final String NS = "urn:de:dorrevia:outputmarking";
    public static final String OUTPUT_MARKING_METADATA = "output-marking-metadata";
    public static final String OUTPUT_MARKING_OPERATION = "output-marking-operation";
    public static final String INPUT_DATA = "input-data";
    public static final String LINE_DISTANCE = "line-distance";
    public static final String LINE_LENGTH = "line-length";
    public static final String LINE_THICKNESS = "line-thickness";
    public static final String INVERT = "invert";
    public static final String DUPLICATE = "duplicate";
    public static final String DUPLICATE_INVERT = "duplicate-invert";
    /**
     * The order of the shift constants has no effect, because attributes are looked up by name.
     */
    public static final String DUPLICATE_SHIFT_Y = "duplicate-shift-y";
    public static final String DUPLICATE_SHIFT_X = "duplicate-shift-x";
}
