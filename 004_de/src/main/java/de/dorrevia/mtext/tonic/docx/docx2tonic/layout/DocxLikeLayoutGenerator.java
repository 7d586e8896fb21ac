/*
 * Builds a page-layouts XML document from a page size, margins and the set of header and footer
 * types present, then registers it in the shared output resources. Callers set the public
 * dimension fields and fill mHeaderIDs and mFooterIDs before calling makeLayoutsIfRequired. That
 * method derives a filename from these values and skips the work if that name is already
 * registered. Otherwise it adds up to three layouts, for default, first and even pages. Each
 * layout gets a body region and, when IDs exist, header and footer regions.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic.layout;

import de.dorrevia.mtext.tonic.docx.docx2tonic.DocxOutputResources;
import de.dorrevia.mtext.tonic.docx.utils.HashUtils;
import de.dorrevia.mtext.tonic.docx.utils.UnitUtils;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DocxLikeLayoutGenerator {
    /**
     * Each constant carries its DOCX string; fromDocx maps back and throws for any other text,
     * while a null argument makes the switch throw NullPointerException.
     */
    public enum DocxHeaderFooterType {
        DEFAULT("default"),
        FIRST("first"),
        EVEN("even");

        public final String mStringValue;

        private DocxHeaderFooterType(String stringValue) {
            mStringValue = stringValue;
        }

        public static DocxHeaderFooterType fromDocx(String type) throws TonicMigrationException {
            switch (type) {
            case "default":
                return DEFAULT;
            case "first":
                return FIRST;
            case "even":
                return EVEN;
            default:
                throw new TonicMigrationException(String.format("Invalid header or footer type: '%s'", type));
            }
        }
    };
    
    private final DocxOutputResources mOutputResources;
    
    /**
     * These are A4 portrait page dimensions in points, used until a caller overwrites the public
     * fields.
     */
    private static final double DEFAULT_PAGE_WIDTH_PT = 595.0;
    private static final double DEFAULT_PAGE_HEIGHT_PT = 842.0;

    private static final double DEFAULT_MARGIN_GUTTER_PT = 0.0;
    private static final double DEFAULT_MARGIN_TOP_PT = 84.8;
    private static final double DEFAULT_MARGIN_HEADER_PT = 56.7;
    private static final double DEFAULT_MARGIN_BOTTOM_PT = 84.8;
    private static final double DEFAULT_MARGIN_FOOTER_PT = 56.7;
    private static final double DEFAULT_MARGIN_LEFT_PT = 56.7;
    private static final double DEFAULT_MARGIN_RIGHT_PT = 56.7;
    
    /**
     * Every header or footer region is this tall, and the body keeps the gap distance clear of it.
     */
    private static final double HEADER_FOOTER_SIZE_PT = 36.0;
    private static final double HEADER_FOOTER_GAP_PT = 18.0;
    
    /**
     * Only the key sets and whether a lookup returns null are used here; the ID strings themselves
     * never enter the output.
     */
    public final Map<DocxHeaderFooterType, String> mHeaderIDs;
    public final Map<DocxHeaderFooterType, String> mFooterIDs;
    
    public double mPageWidthPt;
    public double mPageHeightPt;
    
    public double mMarginGutterPt;
    public double mMarginTopPt;
    public double mMarginHeaderPt;
    public double mMarginBottomPt;
    public double mMarginFooterPt;
    public double mMarginLeftPt;
    public double mMarginRightPt;

    public DocxLikeLayoutGenerator(DocxOutputResources outputResources) {
        mOutputResources = outputResources;
        mHeaderIDs = new EnumMap<>(DocxHeaderFooterType.class);
        mFooterIDs = new EnumMap<>(DocxHeaderFooterType.class);
        mPageWidthPt = DEFAULT_PAGE_WIDTH_PT;
        mPageHeightPt = DEFAULT_PAGE_HEIGHT_PT;
        mMarginGutterPt = DEFAULT_MARGIN_GUTTER_PT;
        mMarginTopPt = DEFAULT_MARGIN_TOP_PT;
        mMarginHeaderPt = DEFAULT_MARGIN_HEADER_PT;
        mMarginBottomPt = DEFAULT_MARGIN_BOTTOM_PT;
        mMarginFooterPt = DEFAULT_MARGIN_FOOTER_PT;
        mMarginLeftPt = DEFAULT_MARGIN_LEFT_PT;
        mMarginRightPt = DEFAULT_MARGIN_RIGHT_PT;
    }

    public void makeLayoutsIfRequired() throws IOException {
        String filename = makeLayoutsFilename();
        // Equal settings give an equal filename, so a second call with unchanged settings adds
        // nothing.
        if (filename == null || mOutputResources.mOtherXMLs.containsKey(filename)) {
            return;
        }

        Document pageLayoutsDocument = XMLUtils.makeEmptyTonicDocument("PageLayouts");
        Element pageLayoutsElement = pageLayoutsDocument.getDocumentElement();
        doAddLayoutIfRequired(pageLayoutsElement, "DefaultPageLayout", DocxHeaderFooterType.DEFAULT);
        doAddLayoutIfRequired(pageLayoutsElement, "First", DocxHeaderFooterType.FIRST);
        // The even-page layout is written under the element name "Back".
        doAddLayoutIfRequired(pageLayoutsElement, "Back", DocxHeaderFooterType.EVEN);
        mOutputResources.mOtherXMLs.put(filename, pageLayoutsDocument);
    }

    private void doAddLayoutIfRequired(Element parent, String layoutElementName, DocxHeaderFooterType type) throws TonicMigrationException {
        DocxHeaderFooterType actualHeaderType = resolveActualHeaderFooterType(mHeaderIDs, mFooterIDs, type);
        DocxHeaderFooterType actualFooterType = resolveActualHeaderFooterType(mFooterIDs, mHeaderIDs, type);
        // A non-default layout is skipped when neither map has its type. Example: with no
        // first-page header or footer, FIRST resolves to DEFAULT on both sides and is dropped.
        // EVEN is still kept when the gutter is non-zero, because even pages move the gutter to
        // the right.
        if (actualHeaderType == DocxHeaderFooterType.DEFAULT && actualFooterType == DocxHeaderFooterType.DEFAULT
                && type != DocxHeaderFooterType.DEFAULT
                && (type != DocxHeaderFooterType.EVEN || mMarginGutterPt == 0.0)) {
            return;
        }
        
        // Example: left 56.7 and gutter 10 give left 66.7 and right 56.7 on default and first
        // pages, but left 56.7 and right 66.7 on even pages.
        double resolvedMarginLeftPt = mMarginLeftPt + (type != DocxHeaderFooterType.EVEN ? mMarginGutterPt : 0.0);
        double resolvedMarginRightPt = mMarginRightPt + (type == DocxHeaderFooterType.EVEN ? mMarginGutterPt : 0.0);

        // A type can resolve through the other map alone, so an ID here may be null; that side
        // then gets no region and the body uses the plain margin.
        String actualHeaderID = mHeaderIDs.get(actualHeaderType);
        String actualFooterID = mFooterIDs.get(actualFooterType);
        Element layoutElement = new XMLManipulator(parent)
            .addElement(layoutElementName).enterIt()
            .addElement("PageSize").enterIt()
                .setAttribute("width", UnitUtils.formatPt(mPageWidthPt))
                .setAttribute("height", UnitUtils.formatPt(mPageHeightPt))
                .leave()
            .getAs(Element.class);
        
        // Example: a header margin of 56.7 puts the body top at 56.7 + 36 + 18 = 110.7; without a
        // header the default is 84.8.
        double bodyTopPt = actualHeaderID != null ? mMarginHeaderPt + HEADER_FOOTER_SIZE_PT + HEADER_FOOTER_GAP_PT : mMarginTopPt;
        double bodyBottomPt = actualFooterID != null ? mMarginFooterPt + HEADER_FOOTER_SIZE_PT + HEADER_FOOTER_GAP_PT : mMarginBottomPt;
        
        addRegion(layoutElement,
                "Body",
                bodyTopPt, "same",
                bodyBottomPt, "same",
                resolvedMarginLeftPt, resolvedMarginRightPt);
        
        if (actualHeaderID != null) {
            // With default margins this gives top 56.7 anchored "same" and bottom 92.7 anchored
            // "opposite".
            addRegion(layoutElement,
                    getHeaderRegionName(actualHeaderType),
                    mMarginHeaderPt, "same",
                    mMarginHeaderPt + HEADER_FOOTER_SIZE_PT, "opposite",
                    resolvedMarginLeftPt, resolvedMarginRightPt);
        }
        
        if (actualFooterID != null) {
            // This mirrors the header: top 92.7 anchored "opposite" and bottom 56.7 anchored
            // "same" with default margins.
            double footerTopPt = mMarginFooterPt + HEADER_FOOTER_SIZE_PT;
            addRegion(layoutElement,
                    getFooterRegionName(actualFooterType),
                    footerTopPt, "opposite",
                    mMarginFooterPt, "same",
                    resolvedMarginLeftPt, resolvedMarginRightPt);
        }
    }
    
    /**
     * Writes one Region with Top, Left, Right and Bottom children; left and right are always
     * anchored "same".
     */
    private static void addRegion(Element parentLayoutElement, String name,
                                  double topPt, String anchorTop,
                                  double bottomPt, String anchorBottom,
                                  double leftPt, double rightPt) throws TonicMigrationException {
        new XMLManipulator(parentLayoutElement)
            .addElement("Region").enterIt()
                .setAttribute("name", name)
                .addElement("Top").enterIt()
                    .setAttribute("distance", UnitUtils.formatPt(topPt))
                    .setAttribute("anchorSide", anchorTop)
                    .leave()
                .addElement("Left").enterIt()
                    .setAttribute("distance", UnitUtils.formatPt(leftPt))
                    .setAttribute("anchorSide", "same")
                    .leave()
                .addElement("Right").enterIt()
                    .setAttribute("distance", UnitUtils.formatPt(rightPt))
                    .setAttribute("anchorSide", "same")
                    .leave()
                .addElement("Bottom").enterIt()
                    .setAttribute("distance", UnitUtils.formatPt(bottomPt))
                    .setAttribute("anchorSide", anchorBottom);
    }
    
    /**
     * Example: prefix "p", headers for default and first, and no footers give
     * "p_Header-default-first_NoFooter_" plus the hash plus ".pageLayouts". The hash covers the
     * formatted strings, so values that format alike share one file.
     */
    public String makeLayoutsFilename() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mOutputResources.mDependencyPrefix);
        appendHeaderFooterDesc(stringBuilder, mHeaderIDs, "Header");
        appendHeaderFooterDesc(stringBuilder, mFooterIDs, "Footer");
        stringBuilder.append("_");
        stringBuilder.append(HashUtils.makeChecksumHashOfStrings(
            UnitUtils.formatPt(mPageWidthPt),
            UnitUtils.formatPt(mPageHeightPt),
            
            UnitUtils.formatPt(mMarginGutterPt),
            UnitUtils.formatPt(mMarginTopPt),
            UnitUtils.formatPt(mMarginHeaderPt),
            UnitUtils.formatPt(mMarginBottomPt),
            UnitUtils.formatPt(mMarginFooterPt),
            UnitUtils.formatPt(mMarginLeftPt),
            UnitUtils.formatPt(mMarginRightPt)
        ));
        stringBuilder.append(".pageLayouts");
        return stringBuilder.toString();
    }
    
    private static void appendHeaderFooterDesc(StringBuilder stringBuilder, Map<DocxHeaderFooterType, String> headerFooterIDs, String headerFooterPrefix) {
        if (!headerFooterIDs.isEmpty()) {
            stringBuilder.append("_");
            stringBuilder.append(headerFooterPrefix);
            // Iterating the enum fixes the suffix order as default, first, even.
            for (DocxHeaderFooterType type : DocxHeaderFooterType.values()) {
                if (headerFooterIDs.containsKey(type)) {
                    stringBuilder.append("-");
                    stringBuilder.append(type.mStringValue);
                }
            }
        } else {
            stringBuilder.append("_No");
            stringBuilder.append(headerFooterPrefix);
        }
    }
    
    private DocxHeaderFooterType resolveActualHeaderFooterType(Map<DocxHeaderFooterType, String> map,
                                                               Map<DocxHeaderFooterType, String> otherMap,
                                                               DocxHeaderFooterType type) {
        // A type present in either map is used for both header and footer. Example: a first-page
        // footer alone makes the header resolve to FIRST too, and its header ID lookup then
        // returns null.
        if (map.containsKey(type) || otherMap.containsKey(type)) {
            return type;
        } else {
            return DocxHeaderFooterType.DEFAULT;
        }
    }
    
    /**
     * Example with defaults: 595 - (0 + 56.7 + 56.7) = 481.6.
     */
    public double getAvailableWidthPt() {
        return mPageWidthPt - (mMarginGutterPt + mMarginLeftPt + mMarginRightPt);
    }
    
    public static String getHeaderRegionName(DocxHeaderFooterType type) {
        // DEFAULT yields "Header", and FIRST yields "Header_first"; the footer variant below
        // follows the same rule.
        return "Header" + (type != DocxHeaderFooterType.DEFAULT ? "_" + type.mStringValue : "");
    }
    
    public static String getFooterRegionName(DocxHeaderFooterType type) {
        return "Footer" + (type != DocxHeaderFooterType.DEFAULT ? "_" + type.mStringValue : "");
    }
}
