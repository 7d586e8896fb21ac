/*
 * Holds the result of summarising an AFP document as a JAXB-bound tree. It has a list of pages,
 * each with size, medium map, overlays, duplex and sheet side, logical-page placement and media
 * source. It also has a tree of named page groups with first and last page numbers. toXML marshals
 * the whole tree as indented XML, and toString renders the same data with four extra spaces per
 * nesting level. The split tools turn each page group's range into one output.
 */
package de.dorrevia.mtext.afpbox.tools.summary;

import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPSheetSide;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.helpers.DefaultValidationEventHandler;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlRootElement(name = "summary")
@XmlAccessorType(XmlAccessType.FIELD)
public final class AFPSummary {
    /**
     * The wrapper puts every page element under a single pages element.
     */
    @XmlElementWrapper(name = "pages", nillable = false)
    @XmlElement(name = "page", nillable = false)
    public List<AFPSummaryPage> mPages = new ArrayList<>();

    @XmlElementWrapper(name = "pageGroups", nillable = false)
    @XmlElement(name = "pageGroup", nillable = false)
    public List<AFPSummaryPageGroup> mPageGroups = new ArrayList<>();

    @Override
    public String toString() {
        // Each nested newline gains four spaces, so a child's multi-line toString stays one level
        // deeper. Objects.toString prints "null" for a null list instead of throwing.
        return "AFPSummary [\n    pages=" + Objects.toString(mPages).replace("\n", "\n    ")
                + ",\n    pageGroups=" + Objects.toString(mPageGroups).replace("\n", "\n    ") + "\n]";
    }

    public void toXML(Writer writer) throws IOException {
        try {
            final JAXBContext jaxbContext = JAXBContext.newInstance(AFPSummary.class);
            final Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Formatted output writes line breaks and indentation, so the XML is readable by hand.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.setEventHandler(new DefaultValidationEventHandler());

            jaxbMarshaller.marshal(this, writer);
        }
        catch (JAXBException e) {
            // JAXBException is turned into IOException so toXML reports failures like any other
            // writer.
            throw new IOException("Error writing the summary.", e);
        }
    }

    @SuppressWarnings("CanBeFinal")
    public static final class AFPSummaryPage {
        /**
         * Primitive required attributes are always written, even when they are 0.
         */
        @XmlAttribute(name = "pageNumber", required = true)
        public int mPageNumber;

        @XmlAttribute(name = "pageObjectIndex", required = true)
        public int mPageObjectIndex;

        /**
         * Optional; a null name leaves the attribute out of the XML.
         */
        @XmlAttribute(name = "name", required = false)
        public String mName;

        @XmlElement(name = "size", required = true, nillable = false)
        public AFPSummaryDimension mSize;

        @XmlElement(name = "mediumMap", required = false)
        public String mMediumMap;

        /**
         * An empty list still yields an empty mediumOverlays element; only a null list drops it.
         */
        @XmlElementWrapper(name = "mediumOverlays", nillable = false)
        @XmlElement(name = "mediumOverlay", nillable = false)
        public List<AFPSummaryOverlay> mMediumOverlays = new ArrayList<>();

        /**
         * At most one preprinted-form overlay per page, omitted when null.
         */
        @XmlElement(name = "mediumPreprintedFormOverlay", required = false)
        public AFPSummaryOverlay mMediumPreprintedFormOverlay;

        @XmlElementWrapper(name = "pageOverlays", nillable = false)
        @XmlElement(name = "pageOverlay", nillable = false)
        public List<AFPSummaryOverlay> mPageOverlays = new ArrayList<>();

        @XmlAttribute(name = "duplexControl", required = true)
        public MediumModificationControl.DuplexControl mDuplexControl;

        @XmlAttribute(name = "sheetSide", required = true)
        public AFPSheetSide mSheetSide;

        @XmlElement(name = "logicalPagePosition", required = true, nillable = false)
        public AFPSummaryPosition mLogicalPagePosition;

        @XmlElement(name = "logicalPageSize", required = true, nillable = false)
        public AFPSummaryDimension mLogicalPageSize;

        /**
         * Boxed so an absent media source stays null and the attribute is omitted, unlike the
         * primitive int attributes.
         */
        @XmlAttribute(name = "mediaSource", required = false)
        public Integer mMediaSource;

        @Override
        public String toString() {
            // Puts one field on each line so the enclosing toString can indent it as a block.
            return "AFPSummaryPage [\n"
                    + "    pageNumber=" + mPageNumber + ",\n"
                    + "    pageObjectIndex=" + mPageObjectIndex + ",\n"
                    + "    name=" + FormatUtil.formatString(mName) + ",\n"
                    + "    size=" + mSize + ",\n"
                    + "    mediumMap=" + mMediumMap + ",\n"
                    + "    mediumOverlays=" + mMediumOverlays + ",\n"
                    + "    mediumPreprintedFormOverlay=" + mMediumPreprintedFormOverlay + ",\n"
                    + "    pageOverlays=" + mPageOverlays + ",\n"
                    + "    duplexControl=" + mDuplexControl + ",\n"
                    + "    sheetSide=" + mSheetSide + ",\n"
                    + "    logicalPagePosition=" + mLogicalPagePosition + ",\n"
                    + "    logicalPageSize=" + mLogicalPageSize + ",\n"
                    + "    mediaSource=" + mMediaSource + "\n"
                    + "]";
        }
    }

    @SuppressWarnings("CanBeFinal")
    public static final class AFPSummaryOverlay {
        @XmlElement(name = "name", required = true, nillable = false)
        public String mName;

        @XmlElement(name = "position", required = true, nillable = false)
        public AFPSummaryPosition mPosition;

        /**
         * JAXB needs the no-argument constructor to create instances when reading XML.
         */
        public AFPSummaryOverlay() {
        }

        public AFPSummaryOverlay(String name, AFPSummaryPosition position) {
            mName = name;
            mPosition = position;
        }

        @Override
        public String toString() {
            return "AFPSummaryOverlay [name=" + FormatUtil.formatString(mName)
                    + ", position=" + mPosition + "]";
        }
    }

    @SuppressWarnings("CanBeFinal")
    @XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
    public static final class AFPSummaryDimension {
        @XmlAttribute(name = "width", required = true)
        public double mWidth;

        @XmlAttribute(name = "height", required = true)
        public double mHeight;

        public AFPSummaryDimension() {
        }

        /**
         * Plain value holder; no unit conversion happens here.
         */
        public AFPSummaryDimension(double width, double height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public String toString() {
            return "AFPSummaryDimension [width=" + mWidth + ", height=" + mHeight + "]";
        }
    }

    @SuppressWarnings("CanBeFinal")
    @XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
    public static final class AFPSummaryPosition {
        @XmlAttribute(name = "x", required = true)
        public double mX;

        @XmlAttribute(name = "y", required = true)
        public double mY;

        /**
         * Degrees, since makeTransform converts the value with Math.toRadians.
         */
        @XmlAttribute(name = "rotation", required = true)
        public int mRotation;

        public AFPSummaryPosition() {
        }

        public AFPSummaryPosition(double x, double y, int rotation) {
            mX = x;
            mY = y;
            mRotation = rotation;
        }

        /**
         * Builds a rotation by mRotation degrees followed by a shift to (mX, mY): x' = cos*x -
         * sin*y + mX and y' = sin*x + cos*y + mY. For example, rotation 90 maps (1, 0) to about
         * (mX, mY + 1), because cos of 90 degrees in floating point is near but not exactly 0.
         */
        public AffineTransform makeTransform() {
            final double rotationRadians = Math.toRadians(mRotation);
            return new AffineTransform(
                    Math.cos(rotationRadians), Math.sin(rotationRadians), -Math.sin(rotationRadians), Math.cos(rotationRadians),
                    mX, mY);
        }

        @Override
        public String toString() {
            return "AFPSummaryVector ["
                    + mX + ", " + mY + ", rotation=" + mRotation
                    + "]";
        }
    }

    @SuppressWarnings("CanBeFinal")
    public static final class AFPSummaryPageGroup {
        /**
         * The split tool appends ".afp" to this name to form the output filename.
         */
        @XmlAttribute(name = "name", required = true)
        public String mName;

        @XmlAttribute(name = "firstPageNumber", required = true)
        public int mFirstPageNumber;

        @XmlAttribute(name = "lastPageNumber", required = true)
        public int mLastPageNumber;

        /**
         * Child groups nest directly as pageGroup elements without a wrapper, so the XML mirrors
         * the group tree.
         */
        @XmlElement(name = "pageGroup", nillable = false)
        public List<AFPSummaryPageGroup> mChildPageGroups = new ArrayList<>();

        @Override
        public String toString() {
            return "AFPSummaryPageGroup [\n"
                    + "    name=" + FormatUtil.formatString(mName) + ",\n"
                    + "    firstPageNumber=" + mFirstPageNumber + ",\n"
                    + "    lastPageNumber=" + mLastPageNumber + ",\n"
                    + "    childPageGroups=" + Objects.toString(mChildPageGroups).replace("\n", "\n    ") + "\n"
                    + "]";
        }
    }
}
