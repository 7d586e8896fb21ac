package org.apache.fop.render.pdf.apachepdfbox.pdmodel.cip4;

import org.apache.fop.render.pdf.apachepdfbox.cos.COSNames;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.common.COSObjectable;

/**
 * This represents the root dictionary of the CIP4 metadata.
 *
 */
public class CIP4Root implements COSObjectable {
    private final COSDictionary dictionary;

    /**
     * Constructor that is used for a new metadata document.
     */
    public CIP4Root() {
        this.dictionary = new COSDictionary();
    }

    /**
     * Constructor that is used for existing metadata.
     *
     * @param dict The existing metadata dictionary.
     */
    public CIP4Root(COSDictionary dict) {
        // The dictionary is wrapped, not copied, so changes through this object go straight into
        // it.
        this.dictionary = dict;
    }

    /**
     * This will get the underlying dictionary that this object wraps.
     *
     * {@inheritDoc}
     */
    public COSBase getCOSObject() {
        return this.dictionary;
    }

    /**
     * Returns null when the entry is absent or is not a dictionary.
     */
    public COSDictionary getCIP4Metadata() {
		return this.dictionary.getCOSDictionary(COSNames.CIP4_METADATA);
	}
    
    /**
     * Stores the dictionary under the CIP4 metadata key. A null value removes the entry.
     */
    public void setCIP4Metadata(COSDictionary value) {
        this.dictionary.setItem(COSNames.CIP4_METADATA, value);
    }
}
