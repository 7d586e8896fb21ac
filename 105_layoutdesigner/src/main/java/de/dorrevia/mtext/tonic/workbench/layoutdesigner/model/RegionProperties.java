/*
 * Defines the typed property keys of a layout region and copies their values from a DOM Region
 * into a model. The nine keys cover name, role, content rotation, last-page production and page
 * scope, plus the four edge anchors that RegionModel turns into bounds. A region declares no child
 * properties.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class RegionProperties extends AbstractProperties
{
    public static final String ID = "RegionGroup";

	public final static Property<String> NAME = new Property<String>("name", String.class);
	public final static Property<RoleType> ROLE = new Property<RoleType>("role", RoleType.class);
	public final static Property<Rotation> CONTENTROTATION = new Property<Rotation>("contentRotation", Rotation.class);
	public final static Property<RegionProduceOnLastPage> PRODUCEONLASTPAGE = new Property<RegionProduceOnLastPage>("produceOnLastPage", RegionProduceOnLastPage.class);
	public final static Property<PageNumberScope> LASTPAGESCOPE = new Property<PageNumberScope>("lastPageScope", PageNumberScope.class);

    /**
     * Each anchor holds a distance and the side it is measured from; RegionModel reads the anchors
     * as the region's edges.
     */
    public static final Property<RegionAnchor> LEFT = new Property<RegionAnchor>("Left", RegionAnchor.class);
    public static final Property<RegionAnchor> TOP = new Property<RegionAnchor>("Top", RegionAnchor.class);
    public static final Property<RegionAnchor> RIGHT = new Property<RegionAnchor>("Right", RegionAnchor.class);
    public static final Property<RegionAnchor> BOTTOM = new Property<RegionAnchor>("Bottom", RegionAnchor.class);

    /**
     * Returned as is by getPropertyNames, so every caller shares this one array.
     */
    private static final Property[] PROPERTY_NAMES = new Property[]{NAME, ROLE, CONTENTROTATION, PRODUCEONLASTPAGE, LASTPAGESCOPE, LEFT, TOP, RIGHT, BOTTOM};

	public Property[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	/**
	 * Shared empty array: regions have no child properties, which is also why getChildProperty
	 * returns null.
	 */
	private static final Property[] CHILDREN_PROPERTY_NAMES = new Property[]{};

	public Property[] getChildrenPropertyNames()
	{
		return CHILDREN_PROPERTY_NAMES;
	}

	public Property getChildProperty(BasicModel child)
	{
		return null;
	}

	/**
	 * Copies by calling set on the target, so a RegionModel target runs its own reconciling set.
	 * There, anchors that already held a value are adjusted one at a time, left and top before
	 * right and bottom, each against the root's bounds, and every call fires its own change event.
	 */
	public static void copyProperties(Region source, BasicModel target)
	{
		target.set(NAME, source.getName());
		target.set(ROLE, source.getRole());
		target.set(CONTENTROTATION, source.getContentRotation());
		target.set(PRODUCEONLASTPAGE, source.getProduceOnLastPage());
		target.set(LASTPAGESCOPE, source.getLastPageScope());
		target.set(LEFT, source.getLeft());
		target.set(TOP, source.getTop());
		target.set(RIGHT, source.getRight());
		target.set(BOTTOM, source.getBottom());
	}
}
