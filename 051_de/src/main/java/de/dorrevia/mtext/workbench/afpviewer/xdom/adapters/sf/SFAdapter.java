/*
 * Wraps one AFP DOM node as an item of the viewer's structure tree and property view. The
 * constructor does the parsing up front: it gets a parsed-SF adapter from the factory, reads the
 * node's triplets into a TripletInfoAdapter or records a parsing error, resolves a page number
 * and, for type ID 13871279, adds a page size read from a PageDescriptor found below the node.
 * getTreeChildren then lists triplet adapters, repeating-group adapters and a new SFAdapter for
 * each child DOM node, so the tree is built one level per call. Every level shares the same error
 * handler and page number resolver. Icons, labels and properties come from the type ID and the
 * parsed-SF adapter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue.Unit;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.TripletInfoAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.TripletInfoParsingErrorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom.UnparsableTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom.UnparsableTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.ParsedSFAdapterFactory;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StyledString;

public class SFAdapter extends AdapterWithProperties implements TreeItem {

    /**
     * Type ID of the wrapped node, read once; it picks the page-group, page and resource branches
     * and is the key for the icon lookup.
     */
    private final int mTypeID;
    private final AFPNode mAFPNode;
    private TripletInfoAdapter mTripletInfoAdapter;
    private ParsedTripletInfo mParsedTripletInfo;
    private final AbstractParsedSFAdapter mParsedSFAdapter;
    /**
     * Cached page number from the constructor; null when the resolver finds none, or when a group
     * contains no node of type 13871279.
     */
    private Integer mPageNumber;
    private final PageNumberResolver mPageNumberResolver;
    private final TreeItem mTreeParent;
    /**
     * Set only when triplet parsing fails, and then only as a marker that getTreeChildren checks.
     */
    private TripletInfoParsingErrorAdapter mTripletInfoParserErrorAdapter;

    private static final String DEFAULT_ICON = "xdom/font-awesome_4-7-0_circle-thin_16_0_95a5a6_none.png";
    private static final String RESOURCE_ICON_DEFAULT = "xdom/iconic_1-1-1_puzzle-piece_300_0_000000_none-O4.png";
    private static final String RESOURCE_ICON_BLUE = "xdom/iconic_1-1-1_puzzle-piece_300_0_000000_blue.png";
    private static final String RESOURCE_ICON_RED = "xdom/iconic_1-1-1_puzzle-piece_300_0_000000_red.png";
    private static final String RESOURCE_ICON_YELLOW = "xdom/iconic_1-1-1_puzzle-piece_300_0_000000_yellow.png";
    private static final String RESOURCE_ICON_GREEN = "xdom/iconic_1-1-1_puzzle-piece_300_0_000000_green.png";

    /**
     * Keyed by the type ID as a decimal string, so getTreeIconName looks it up with
     * String.valueOf(mTypeID).
     */
    private static final Map<String, String> mTypeIcons;
    static {
        mTypeIcons = new HashMap<String, String>();
        mTypeIcons.put(String.valueOf(13871272), "outlineDocument.png");
        mTypeIcons.put(String.valueOf(13871277), "outlinePageGroup.png");
        mTypeIcons.put(String.valueOf(13871279), "outlinePage.png");
        mTypeIcons.put(String.valueOf(13871310), RESOURCE_ICON_DEFAULT);
    }

    /**
     * Colour per resource object type; resource types not listed here fall back to
     * RESOURCE_ICON_DEFAULT.
     */
    private static final Map<ResourceObjectType, String> mResourceIcons;

    static {
        mResourceIcons = new HashMap<ResourceObjectType, String>();
        mResourceIcons.put(ResourceObjectType.OBJECT_CONTAINER, RESOURCE_ICON_RED);
        mResourceIcons.put(ResourceObjectType.IMAGE, RESOURCE_ICON_RED);
        mResourceIcons.put(ResourceObjectType.FORM_MAP, RESOURCE_ICON_RED);
        mResourceIcons.put(ResourceObjectType.PAGE_SEGMENT, RESOURCE_ICON_YELLOW);
        mResourceIcons.put(ResourceObjectType.OVERLAY, RESOURCE_ICON_GREEN);
        mResourceIcons.put(ResourceObjectType.CHARACTER_SET, RESOURCE_ICON_BLUE);
        mResourceIcons.put(ResourceObjectType.CODED_FONT, RESOURCE_ICON_BLUE);
        mResourceIcons.put(ResourceObjectType.CODE_PAGE, RESOURCE_ICON_BLUE);
    }
    /**
     * One handler is shared by this adapter and every child adapter it creates.
     */
    private StructureErrorHandler mErrorHandler;

    public SFAdapter(AFPNode afpNode, TreeItem treeParent, StructureErrorHandler errorHandler,
            PageNumberResolver pageNumberResolver) {
        this.mAFPNode = afpNode;
        this.mErrorHandler = errorHandler;
        this.mPageNumberResolver = pageNumberResolver;
        // Set before any parsing so the handler already holds this node when the triplet parsing
        // below reports errors through it; each child adapter built later sets it again to itself.
        this.mErrorHandler.setCurrentParentSF(mAFPNode);
        this.mTypeID = mAFPNode.getTypeID();
        this.mTreeParent = treeParent;

        mParsedSFAdapter = ParsedSFAdapterFactory.getAdapter(getLeafNode(mAFPNode));

        try {
            mParsedTripletInfo = SFTripletUtil.readAndParse(getLeafNode(mAFPNode).accessor(), 1);
            mTripletInfoAdapter = new TripletInfoAdapter(mParsedTripletInfo, this, mErrorHandler, mAFPNode);
        } catch (IOException e) {
            // The exception does not leave the constructor: the triplet adapter stays null, so
            // createProperties adds no triplet section and getTreeChildren shows one
            // unparsable-triplet placeholder instead.
            mTripletInfoAdapter = null;
            mTripletInfoParserErrorAdapter = new TripletInfoParsingErrorAdapter();
            mErrorHandler.handleStructureError("Error when parsing triplets from structured field", mAFPNode, e);
        }

        // A group gets no page number property of its own; its number is that of the first node of
        // type 13871279 found by the depth-first search, and it stays null if there is none.
        if (mTypeID == 13871277) {
            // page group: take the page number of the first page inside the group
            AFPNode firstPageInGroup = AFPBoxDOMSearch.findDeepFirst(mAFPNode,
                    node -> node.getTypeID() == 13871279);

            if (firstPageInGroup != null) {
                mPageNumber = mPageNumberResolver.getNodePageNumber(firstPageInGroup);
            }
        } else {
            mPageNumber = mPageNumberResolver.getNodePageNumber(mAFPNode);

            // Only a resolved number is added, so nodes without a page show no page number
            // property.
            if (mPageNumber != null) {
                mParsedSFAdapter.addPageNumberProperty(mPageNumber);
            }

            if (mTypeID == 13871279) {
                PageDescriptor pgd;
                // Takes the first descendant of type ID 13870767, found depth-first, and reads it
                // as the page's PageDescriptor.
                AFPLeafNode pageDescriptor = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(mAFPNode, node -> {
                    if (node.getTypeID() == 13870767) {
                        return true;
                    }
                    return false;
                });


                if (pageDescriptor != null) {
                    try {
                        pgd = new PageDescriptor(pageDescriptor.accessor());
                        // With an identity transform and 72.0 as the argument, the bounds of the
                        // clip rectangle are recorded as points; for example a bounds width of 612
                        // becomes a width property of 612 POINT.
                        Rectangle2D sizeInPoints = pgd.toAFPPresentationSpace()
                                .getTransformedClipRect(new AffineTransform(), 72.0)
                                .getBounds2D();

                        mParsedSFAdapter.addPageSizeProperty(
                                new UnitValue(sizeInPoints.getWidth(), Unit.POINT),
                                new UnitValue(sizeInPoints.getHeight(), Unit.POINT));
                    } catch (IOException e) {
                        // A descriptor that cannot be read is only logged; the page keeps its page
                        // number but gets no size property.
                        AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
                    }
                }
            }
        }
    }

    public AFPNode getAFPNode() {
        return mAFPNode;
    }

    /**
     * Returns the node's own page number, or null if it has no page number.
     *
     * @return the node's own page number or null
     */
    @Override
    public Integer getNodesOwnPageNumber() {
        return mPageNumber;
    }

    /**
     * Returns the page number the page number resolver finds for this node.
     *
     * @return the resolved page number
     */
    @Override
    public Integer findNodesPageNumber() {
        // Unlike getNodesOwnPageNumber, this asks the resolver on every call and uses
        // findNodePageNumber, not the getNodePageNumber result the constructor cached.
        return mPageNumberResolver.findNodePageNumber(mAFPNode);
    }

    public PageNumberResolver getPageNumberResolver() {
        return mPageNumberResolver;
    }

    @Override
    public boolean hasTreeChildren() {
        // Repeating groups count only when both a repeating-group adapter exists and at least one
        // group holds triplets; a group with no triplets adds no child.
        if (hasChildDOMNodes()
                || hasTriplets()
                || (hasRepeatingGroups() && hasTripletsInRepeatingGroups())) {
            return true;
        }

        return false;
    }

    private boolean hasRepeatingGroups() {
        // Needs the adapter, its repeating-group adapter and at least one parsed group, so a
        // failed triplet parse always yields false here.
        if (mTripletInfoAdapter != null && mTripletInfoAdapter.getRepeatingGroupAdapter() != null
                && mParsedTripletInfo != null && !mParsedTripletInfo.mRepeatingGroups.isEmpty()) {
            return true;
        }

        return false;
    }

    public boolean hasTripletsInRepeatingGroups() {
        ParsedRepeatingGroupInfo group;
        if (mParsedTripletInfo != null) {
            for (Iterator<ParsedRepeatingGroupInfo> iterator = mParsedTripletInfo.mRepeatingGroups.iterator(); iterator
                    .hasNext();) {
                group = iterator.next();
                // Groups with a null or empty triplet list are skipped; an empty group list
                // returns false.
                if (group.mTriplets != null && !group.mTriplets.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasTriplets() {
        if (mParsedTripletInfo != null && mParsedTripletInfo.mTriplets != null && !mParsedTripletInfo.mTriplets.isEmpty()) {
            return true;
        }

        return false;
    }

    private boolean hasChildDOMNodes() {
        if (mAFPNode instanceof AFPObjectNode) {
            AFPObjectNode afpObjectNode = (AFPObjectNode) mAFPNode;
            return afpObjectNode.hasChildren();
        }
        return false;
    }



    /**
     * Asks each element adapter whether it has children, so elements are shown only if at least
     * one of them would expand.
     */
    private static boolean hasTreeItemsInRepeatingGroups(List<? extends TreeItem> repeatingGroupElements) {
        for (TreeItem treeItem : repeatingGroupElements) {
            if (treeItem.hasTreeChildren()) {
                return true;
            }
        }

        return false;
    }


    @Override
    public List<TreeItem> getTreeChildren() {
        // Tree-Reihenfolge: Triplets, Repeating Groups, Children
        List<TreeItem> treeChildren = new ArrayList<TreeItem>();
        // Triplet children are taken from the adapter, not from mParsedTripletInfo, so they are
        // present only when triplet parsing succeeded.
        if (mTripletInfoAdapter != null) {
            List<? extends TreeItem> triplets = mTripletInfoAdapter.getTripletListAdapter().getTripletAdapters();
            List<? extends TreeItem> elements = mTripletInfoAdapter.getRepeatingGroupAdapter()
                    .getRepeatingGroupElementAdapters();
            treeChildren.addAll(triplets);

            if (hasTreeItemsInRepeatingGroups(elements)) {
                treeChildren.addAll(elements);
            }
        } else if (mTripletInfoParserErrorAdapter != null) {
            // A fresh placeholder is created on each call; it stands for the triplets that could
            // not be parsed.
            treeChildren.add(new UnparsableTripletAdapter(new UnparsableTriplet(), this));
        }

        if (mAFPNode instanceof AFPObjectNode) {
            for (AFPNode afpNode : ((AFPObjectNode) mAFPNode).getChildren()) {
                // A new child adapter is built on every call, which re-runs its parsing; equals
                // and hashCode on the node let the viewer match these against earlier instances.
                treeChildren.add(new SFAdapter(afpNode, this, mErrorHandler, mPageNumberResolver));
            }
            return treeChildren;
        } else {
            return treeChildren;
        }
    }

    @Override
    public String getTreeIconName() {

        String suffix;
        String icon;

        // begin resource: the icon depends on the resource object type
        if (mTypeID == 13871310) {
            // The cast relies on the factory returning a BeginResource for this type ID.
            BeginResource beginRes = (BeginResource) mParsedSFAdapter.mParsedSF;
            ResourceObjectTypeTriplet resourceObjectTypeTriplet = beginRes.mResourceObjectTypeTriplet;
            if (resourceObjectTypeTriplet != null) {
                ResourceObjectType resObjType = resourceObjectTypeTriplet.mObjType;
                // A missing triplet and an unlisted resource type both end in
                // RESOURCE_ICON_DEFAULT.
                if (mResourceIcons.containsKey(resObjType)) {
                    return mResourceIcons.get(resObjType);
                }
                return RESOURCE_ICON_DEFAULT;
            }
            return RESOURCE_ICON_DEFAULT;
        }

        icon = String.valueOf(mTypeID);
        if (mParsedSFAdapter != null) {
            suffix = mParsedSFAdapter.getTypeIconSuffix(mPageNumberResolver);
            // The suffix is applied only when the type has its own icon; a type without one falls
            // through to DEFAULT_ICON whether or not a suffix exists.
            if (suffix != null && mTypeIcons.containsKey(icon)) {
                // insert the suffix before the file extension
                icon = mTypeIcons.get(icon);
                int ext = icon.lastIndexOf('.');
                // Splits at the last dot, so a suffix "_x" turns "outlinePage.png" into
                // "outlinePage_x.png".
                icon = icon.substring(0, ext) + suffix + icon.substring(ext);

                return icon;
            }
        }

        // No suffix, or no parsed-SF adapter, gives the plain mapped icon, or DEFAULT_ICON for
        // unmapped type IDs.
        return mTypeIcons.containsKey(icon) ? mTypeIcons.get(icon) : DEFAULT_ICON;

    }

    @Override
    public StyledString getTreeItemName(LabelBuilder builder) {
        // A null label from the parsed-SF adapter means it has no label of its own, and the
        // generic abbreviation below is used.
        if (mParsedSFAdapter != null) {
            StyledString customLabel = mParsedSFAdapter.getLabel(builder, mAFPNode, mPageNumberResolver);
            if (customLabel != null) {
                return customLabel;
            }
        }

        // Looks up the abbreviation by the node's type ID, not by the cached mTypeID, though both
        // come from the same node.
        return builder.sfAbbrev(SFTypeAdapter.getAbbrev(mAFPNode.getTypeID()), false).build();
    }

    @Override
    public String getPropertyName() {
        return mParsedSFAdapter.getPropertyName();
    }

    @Override
    public String getPropertyValue() {
        return mParsedSFAdapter.getPropertyValue();
    }

    @Override
    public boolean addPropertiesToParent() {
        return false;
    }

    @Override
    public void createProperties() {
        // Sections are added in a fixed order: type first, then parsed-SF properties if there are
        // any, then triplets when parsing succeeded.
        mBuilder.add(new SFTypeAdapter(mTypeID));

        if (mParsedSFAdapter.hasProperties()) {
            mBuilder.add(mParsedSFAdapter);
        }

        if (mTripletInfoAdapter != null) {
            mBuilder.add(mTripletInfoAdapter);
        }
    }

    @Override
    public TreeItem getTreeParent() {
        return mTreeParent;
    }

    @Override
    public int hashCode() {
        // Uses only the node, matching equals, so two adapters for one node hash alike whatever
        // their parents.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAFPNode == null) ? 0 : mAFPNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Equality depends only on the wrapped node; parent, page number and parsed state are
        // ignored.
        SFAdapter other = (SFAdapter) obj;
        if (mAFPNode == null) {
            if (other.mAFPNode != null) {
                return false;
            }
        } else if (!mAFPNode.equals(other.mAFPNode)) {
            return false;
        }
        return true;
    }


}
