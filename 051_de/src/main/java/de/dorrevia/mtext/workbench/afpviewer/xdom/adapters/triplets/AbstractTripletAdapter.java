/*
 * Base for the property and tree nodes that show one parsed triplet. The triplet's numeric ID is
 * turned into a readable name through a fixed table. Subclasses fill in the triplet-specific
 * properties in createProperties, which hasProperties runs only once. The tree label and the text
 * title both use a subclass detail through getDetail, or else a detail from TripletDetailFactory,
 * and the label also carries any hint. Triplet nodes are always leaves, and they report no page
 * number.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.PropertyAggregator;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.TripletDetailFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StyledString;

public abstract class AbstractTripletAdapter<T extends AbstractParsedTriplet> extends AdapterWithProperties implements PropertyAggregator, TreeItem{

	/**
	 * The parsed triplet shown by this node. Its mTripletID drives the name lookup and the labels.
	 */
	protected final T mParsedTriplet;
	/**
	 * Returned as the tree parent. This node never creates or changes it.
	 */
	protected final TreeItem mTreeParent;
	
	public AbstractTripletAdapter(T parsedTriplet, TreeItem treeParent) {
		mParsedTriplet = parsedTriplet;
		mTreeParent = treeParent;
		// Every triplet node starts with a triplet-type property built from the ID, added before
		// any property from createProperties.
		addProperty(new TripletTypeAdapter(mParsedTriplet.mTripletID));
	}
    
	/**
	 * Hook for subclasses. Null means the title and the tree label fall back to
	 * TripletDetailFactory for the detail text.
	 */
	public ValueFormatter getDetail() {
	    return null;
	}
	
	/**
	 * Hook for subclasses. Null means the tree label shows no hint.
	 */
	public ValueFormatter getHint() {
       return null;
   }
	
	/**
	 * Adds straight to mBuilder, the same store that hasProperties checks.
	 */
	@Override
    public void addProperty(Property property) {
        mBuilder.add(property);
    }
    
    @Override
    public String getPropertyName() {
        return "Triplet Content";
    }
    
    @Override
    public String getPropertyValue() {
        return null;
    }
    
    /**
     * Maps a triplet ID byte to a display name, and getTripletName reads it. Lookups use boxed int
     * keys, so letter case in the hex literals has no effect.
     */
    private static final Map<Integer, String> TRIPLET_NAMES = new HashMap<Integer, String>();
    static {
    	TRIPLET_NAMES.put(0x01, "CGCSGID");
    	TRIPLET_NAMES.put(0x02, "FQN");
    	TRIPLET_NAMES.put(0x04, "Mapping Option");
    	TRIPLET_NAMES.put(0x10, "Object Classification");
    	TRIPLET_NAMES.put(0x18, "MO:DCA Interchange Set");
    	TRIPLET_NAMES.put(0x1d, "Text Orientation");
    	TRIPLET_NAMES.put(0x1f, "Font Descriptor Specification");
    	TRIPLET_NAMES.put(0x20, "FCGCSGID");
    	TRIPLET_NAMES.put(0x21, "Object Function Set Specification");
    	// same ID as the previous entry; this name replaces it
    	TRIPLET_NAMES.put(0x21, "Resource Object Type");
    	TRIPLET_NAMES.put(0x22, "Extended Resource Local ID");
    	TRIPLET_NAMES.put(0x24, "Resource Local ID");
    	TRIPLET_NAMES.put(0x25, "Resource Section Number");
    	TRIPLET_NAMES.put(0x26, "Character Rotation");
    	TRIPLET_NAMES.put(0x2d, "Object Byte Offset");
    	TRIPLET_NAMES.put(0x36, "Value");
    	TRIPLET_NAMES.put(0x43, "Descriptor Position");
    	TRIPLET_NAMES.put(0x45, "Media Eject Control");
    	TRIPLET_NAMES.put(0x46, "Page Overlay Conditional Processing");
    	TRIPLET_NAMES.put(0x47, "Resource Usage Attribute");
    	TRIPLET_NAMES.put(0x4b, "Measurement Units");
    	TRIPLET_NAMES.put(0x4c, "Object Area Size");
    	TRIPLET_NAMES.put(0x4d, "Area Definition");
    	TRIPLET_NAMES.put(0x4e, "Color Specification");
    	TRIPLET_NAMES.put(0x50, "Encoding Scheme ID");
    	TRIPLET_NAMES.put(0x56, "Medium Map Page Number");
    	TRIPLET_NAMES.put(0x57, "Object Byte Extent");
    	TRIPLET_NAMES.put(0x58, "Object Structured Field Offset");
    	TRIPLET_NAMES.put(0x59, "Object Structured Field Extent");
    	TRIPLET_NAMES.put(0x5A, "Object Offset");
    	TRIPLET_NAMES.put(0x5D, "Font Horizontal Scale Factor");
    	TRIPLET_NAMES.put(0x5E, "Object Count");
    	TRIPLET_NAMES.put(0x62, "Local Date and Time Stamp");
    	TRIPLET_NAMES.put(0x65, "Comment");
    	TRIPLET_NAMES.put(0x68, "Medium Orientation");
    	TRIPLET_NAMES.put(0x63, "Resource Management");
    	TRIPLET_NAMES.put(0x64, "Object Origin ID");
    	TRIPLET_NAMES.put(0x6C, "Resource Object Include");
    	TRIPLET_NAMES.put(0x6D, "Extension Font");
    	TRIPLET_NAMES.put(0x70, "Presentation Space Reset Mixing");
    	TRIPLET_NAMES.put(0x71, "Presentation Space Mixing Rules");
    	TRIPLET_NAMES.put(0x72, "Universal Date and Time Stamp");
    	TRIPLET_NAMES.put(0x74, "Toner Saver");
    	TRIPLET_NAMES.put(0x75, "Color Fidelity");
    	TRIPLET_NAMES.put(0x78, "Font Fidelity");
    	TRIPLET_NAMES.put(0x79, "Metric Adjustment");
    	TRIPLET_NAMES.put(0x80, "Attribute Qualifier");
    	TRIPLET_NAMES.put(0x81, "Page Position Information");
    	TRIPLET_NAMES.put(0x82, "Parameter Value");
    	TRIPLET_NAMES.put(0x83, "Presentation Control");
    	TRIPLET_NAMES.put(0x84, "Font Resolution and Metric Technology");
    	TRIPLET_NAMES.put(0x85, "Finishing Operation");
    	TRIPLET_NAMES.put(0x86, "Text Fidelity");
    	TRIPLET_NAMES.put(0x87, "Media Fidelity");
    	TRIPLET_NAMES.put(0x88, "Finishing Fidelity");
    	TRIPLET_NAMES.put(0x8B, "Data Object Font Descriptor");
    	TRIPLET_NAMES.put(0x8c, "Locale Selector");
    	TRIPLET_NAMES.put(0x8e, "UP3i Finishing Operation");
    	TRIPLET_NAMES.put(0x91, "Color Management Resource Descriptor");
    	TRIPLET_NAMES.put(0x95, "Rendering Intent");
    	TRIPLET_NAMES.put(0x96, "CMR Tag Fidelity");
    	TRIPLET_NAMES.put(0x97, "Device Appearance");
    	TRIPLET_NAMES.put(0x9a, "Image Resolution");
    	TRIPLET_NAMES.put(0x9c, "Object Container Presentation Space Size");
    }
    
    /**
     * Falls back to "Unknown" for any ID missing from the table, for example 0x03.
     */
    public static String getTripletName(int tripletID) {
    	if (TRIPLET_NAMES.containsKey(tripletID))
    		return TRIPLET_NAMES.get(tripletID);
    	else
    		return "Unknown";
    }
    
    /**
     * Builds "[0xID] name (detail)" using two-digit upper-case hex. For example, ID 0x24 with a
     * detail that formats as "5" gives "[0x24] Resource Local ID (5)". With no detail from either
     * source, the result ends with a trailing space, as in "[0x24] Resource Local ID ".
     */
    public String formatTripletTitle() {
    	ValueFormatter detail = getDetail();
    	if (detail == null) {
    	    detail = TripletDetailFactory.getDetail(mParsedTriplet);
    	}
		return String.format("[0x%02X] %s %s", mParsedTriplet.mTripletID, getTripletName(mParsedTriplet.mTripletID), detail != null ? "(" + detail.getFormattedValue() + ")" : "");
    	
    }
    
    @Override
    public List<TreeItem> getTreeChildren() {
        return Collections.emptyList();
    }
    
    @Override
    public boolean addPropertiesToParent() {
    	return false;
    }    
    
	@Override
	public TreeItem getTreeParent() {
		return mTreeParent;
	}

	@Override
	public boolean hasTreeChildren() {
		return false;
	}

	@Override
	public String getTreeIconName() {
		return "xdom/triplet5.png";
	}
	
	/**
	 * Builds the label in the same way as formatTripletTitle, but through the LabelBuilder. It
	 * adds the name first, then a subclass detail or else a factory detail, and then the hint if
	 * there is one.
	 */
	@Override
	public StyledString getTreeItemName(LabelBuilder builder) {
	    int tripletID = mParsedTriplet.mTripletID;
	    builder.tripletName(tripletID, getTripletName(tripletID));
	    ValueFormatter detail = getDetail();
	    if (detail != null) {
	        builder.tripletDetail(detail.getFormattedValue());
	    }
	    else {
	        detail = TripletDetailFactory.getDetail(mParsedTriplet);
	        if (detail != null)
	            builder.tripletDetail(detail.getFormattedValue());
	    }
	    ValueFormatter hint = getHint();
        if (hint != null) {
            builder.tripletHint(hint.getFormattedValue());
        }
	    return builder.build();
	}
	
	@Override
    public Integer getNodesOwnPageNumber() {
		return null;
    }
	
	@Override
    public Integer findNodesPageNumber() {
    	return null;
    }
	
	/**
	 * Creates the properties lazily and only once. The initialized flag keeps repeated calls from
	 * running createProperties again and adding duplicate entries to mBuilder.
	 */
	@Override
	public boolean hasProperties() {
	    if (!mBuilder.isInitialized()) {
	        createProperties();
	        mBuilder.setIsInitialized();
	    }
	    return mBuilder.hasProperties();
	}	
}
