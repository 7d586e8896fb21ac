/*
 * Pulls the resolution fields out of the native metadata tree of a TIFF image and turns them into
 * dots per inch. The constructor flattens the tree once into a map keyed case-insensitively by
 * field name. The getters then parse the stored text, which may be a plain integer or a fraction,
 * and scale it by the resolution unit. They return -1 when a field is missing or unparsable or the
 * unit is unknown, and getResolution also returns -1 when X and Y differ.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TIFFMetadataUtils {

    private static final String NODE_NAME_RESOLUTION_X = "XResolution";
    private static final String NODE_NAME_RESOLUTION_Y = "YResolution";
    private static final String NODE_NAME_RESOLUTION_UNIT = "ResolutionUnit";

    /**
     * Field names that collectData keeps; any other named node is skipped together with its
     * subtree. Filled by the constructor.
     */
    private static final Set<String> ALL_RECOGNIZED_NODES = new HashSet<>();

    private static final String NODE_ATTR_NAME_NAME = "name";
    private static final String NODE_ATTR_NAME_VALUE = "value";

    private static final int VALUE_RES_UNIT_RELATIVE = 1;
    private static final int VALUE_RES_UNIT_DPI = 2;
    private static final int VALUE_RES_UNIT_CM = 3;
    private static final int VALUE_RES_UNIT_DEFAULT = VALUE_RES_UNIT_DPI;

    private static final char VALUE_RES_DIVIDE_MARK = '/';

    public static final int RESOLUTION_VALUE_NOT_AVAILABLE = -1;

    /**
     * Maps an uppercased field name to its value: a String for one value, a String[] for several,
     * null for none.
     */
    private Map<String, Object> mMetadata;


    public TIFFMetadataUtils(IIOMetadata meta) {
        ALL_RECOGNIZED_NODES.add(NODE_NAME_RESOLUTION_UNIT);
        ALL_RECOGNIZED_NODES.add(NODE_NAME_RESOLUTION_X);
        ALL_RECOGNIZED_NODES.add(NODE_NAME_RESOLUTION_Y);
        mMetadata = null;
        mMetadata = collectData(meta);
    }

    /** Gets the resolution (in dpi) or -1 if no resolution is available. */
    public int getResolution() {
        Double resolution = getResolutionValue(mMetadata);
        return getResolution(resolution);
    }

    /** Gets the X resolution (in dpi) or -1 if no resolution is available. */
    public int getXResolution() {
        Double resolution = getResolutionValue(mMetadata, NODE_NAME_RESOLUTION_X);
        return getResolution(resolution);
    }

    /** Gets the Y resolution (in dpi) or -1 if no resolution is available. */
    public int getYResolution() {
        Double resolution = getResolutionValue(mMetadata, NODE_NAME_RESOLUTION_Y);
        return getResolution(resolution);
    }

    /**
     * Units 1 and 2 return the value rounded; unit 3 converts from per centimetre, so 118.11 *
     * 2.54 is about 300.0 and rounds to 300. A missing or non-integer unit counts as dpi; any
     * other unit gives -1.
     */
    private int getResolution(Double resolutionValue){

    if (resolutionValue == null) {
            return RESOLUTION_VALUE_NOT_AVAILABLE;
        }

        Integer resUnit = getIntegerValue(mMetadata, NODE_NAME_RESOLUTION_UNIT);
        int resUnitID = resUnit == null ? VALUE_RES_UNIT_DEFAULT : resUnit.intValue();

        switch (resUnitID) {
            case VALUE_RES_UNIT_RELATIVE:
                // fall through
            case VALUE_RES_UNIT_DPI:
                return (int) Math.round(resolutionValue.doubleValue());
            case VALUE_RES_UNIT_CM:
                // convert dots per cm to dots per inch
                return (int) Math.round(resolutionValue.doubleValue() * 2.54d);
        }

        return RESOLUTION_VALUE_NOT_AVAILABLE;
    }

    /**
     * When only one axis is present, that axis is returned; when both are present they must match
     * in their integer part, else the result is null. X 300 with Y 300.7 gives 300.0, while X 300
     * with Y 150 gives null and so -1.
     */
    private Double getResolutionValue(Map<String, Object> data) {

        Double resXValue = getResolutionValue(data, NODE_NAME_RESOLUTION_X);
        Double resYValue = getResolutionValue(data, NODE_NAME_RESOLUTION_Y);


        if (resXValue == null) {
            return resYValue == null ? null : resYValue;
        }

        if (resYValue == null){
            return resXValue;
        }

        int resX = resXValue.intValue();
        int resY = resYValue.intValue();

        return resX == resY ? resXValue : null;
    }

    /**
     * Parses the stored text as a decimal integer; an absent entry, or text that is not an integer
     * such as the string form of a String[] entry, yields null.
     */
    private Integer getIntegerValue(Map<String, Object> data, String nodeName) {

        Object rawValue = data.get(nodeName);

        if (rawValue == null) {
            return null;
        }

        try {
            String value = rawValue.toString();
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Accepts an integer or a fraction of two integers: 300 gives 300.0, and 1200/4 gives 300.0.
     * Whitespace, a decimal point or a missing part makes parseInt fail, and the method returns
     * null.
     */
    private Double getResolutionValue(Map<String, Object> data, String nodeName) {

        Object rawValue = data.get(nodeName);

        if (rawValue == null) {
            return null;
        }

        try {

            String value = rawValue.toString();
            int pos = value.indexOf(VALUE_RES_DIVIDE_MARK);
            if (pos < 0) {
                return Double.valueOf(Integer.parseInt(value));
            } else {
                double valA = Integer.parseInt(value.substring(0, pos));
                double valB = Integer.parseInt(value.substring(pos + 1, value.length()));
                return valA / valB;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Map<String, Object> collectData(IIOMetadata metadata) {

        // Keys are uppercased on both put and get, so lookups ignore case.
        Map<String, Object> data = new HashMap<String, Object>() {

            @Override
            public Object get(Object key) {
                return super.get(key == null ? null : key.toString().toUpperCase());
            }

            @Override
            public Object put(String key, Object value) {
                return super.put(key == null ? null : key.toUpperCase(), value);
            }
        };

        // A null tree leaves the map empty, and every getter then returns -1.
        if (metadata == null) {
            return data;
        } else {
            Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
            collectData(root, data);
        }

        return data;
    }

    /**
     * Walks down through nodes without a name attribute; the first named node on a path ends the
     * descent, and only recognized names are stored. A later node with the same name replaces an
     * earlier one.
     */
    private void collectData(Node parent, Map<String, Object> data) {

        NamedNodeMap attributes = parent.getAttributes();
        Node nameNode = attributes == null ? null : attributes.getNamedItem(NODE_ATTR_NAME_NAME);
        String nodeName = nameNode == null ? null : nameNode.getNodeValue();

        if (nameNode == null) {
            NodeList children = parent.getChildNodes();
            for (int index = 0; index < children.getLength(); index++) {
                Node child = children.item(index);
                collectData(child, data);
            }
        } else if (ALL_RECOGNIZED_NODES.contains(nodeName)) {
            List<String> values = new ArrayList<>();
            collectValues(parent, values);
            int valuesFound = values.size();
            if (valuesFound == 0) {
                data.put(nodeName, null);

            } else if (valuesFound == 1) {
                data.put(nodeName, values.get(0));

            } else {
                data.put(nodeName, values.toArray(new String[valuesFound]));
            }
        }
    }

    /**
     * Gathers every value attribute in document order, ending the descent at each node that has
     * one.
     */
    private void collectValues(Node parent, List<String> values) {

        NamedNodeMap attributes = parent.getAttributes();
        Node valueNode = attributes == null ? null : attributes.getNamedItem(NODE_ATTR_NAME_VALUE);
        String nodeValue = valueNode == null ? null : valueNode.getNodeValue();

        if (nodeValue == null) {
            NodeList children = parent.getChildNodes();
            for (int index = 0; index < children.getLength(); index++) {
                Node child = children.item(index);
                collectValues(child, values);
            }
        } else {
            values.add(nodeValue);
        }
    }

}
