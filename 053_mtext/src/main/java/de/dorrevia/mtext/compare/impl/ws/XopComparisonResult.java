package de.dorrevia.mtext.compare.impl.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Marshal difference page indices, difference bitmap, and comparator data into one object to be
 * used as WS response (JAXB object).
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement
public class XopComparisonResult {
    /**
     * The difference page indices.
     */
    @XmlElementWrapper
    @XmlElement
    private List<Integer> mDiffPageInds;

    /**
     * A combined bitmap of all detected differences.
     */
    @XmlMimeType("application/octet-stream")
    private byte[] mDifferenceBitmap;

    /**
     * Arbitrary data (may contain marshalled object data).
     */
    @XmlMimeType("application/octet-stream")
    private byte[] mComparatorData;

    /**
     * Constructor.
     *
     * @param diffPageInds Difference page indices.
     * @param differenceBitmap A combined bitmap of all detected differences.
     * @param comparatorData Marshalled comparison details.
     */
    public XopComparisonResult(List<Integer> diffPageInds, byte[] differenceBitmap, byte[] comparatorData) {
        // The list and arrays are stored as given, without copies. Later changes by the caller
        // show up in the marshalled response. With XmlAccessType.NONE, only the three annotated
        // fields are marshalled.
        mDiffPageInds = diffPageInds;
        mDifferenceBitmap = differenceBitmap;
        mComparatorData = comparatorData;
    }

    /**
     * Required by JAXB.
     */
    public XopComparisonResult() {
    }

    /**
     * Return the difference page indices.
     *
     * @see #mDiffPageInds
     * @return Difference page indices.
     */
    public List<Integer> getDiffPageInds() {
        // Returns the stored list itself. It is null if the object was built by the no-argument
        // constructor and never unmarshalled.
        return mDiffPageInds;
    }

    /**
     * Return the {@link #mDifferenceBitmap}
     *
     * @return Page bitmap.
     */
    public byte[] getDifferenceBitmap() {
        // Returns the stored array itself, not a copy.
        return mDifferenceBitmap;
    }

    /**
     * Return the {@link #mComparatorData}
     *
     * @return Comparator data.
     */
    public byte[] getComparatorData() {
        return mComparatorData;
    }

}
