/*
 * Element and attribute names shared by the location serializer and the location content handler,
 * so writing and reading use the same spelling.
 */
package de.dorrevia.mtext.documentprocessor.mfd.serialize;

public class PageOperationLocationXMLConst {
    public static final String PAGE_OPERATION_LOCATION = "page-operation-location";
    public static final String ORIENTATION = "orientation";
    public static final String POSITION_Y = "position-y";
    public static final String POSITION_X = "position-x";
}
