/*
 * Gives typed read access to a CIP4 metadata COSDictionary: each getter looks up one fixed key
 * from COSNames in the wrapped dictionary, and only the modification date can be written back. The
 * constructor keeps the given dictionary itself, so changes made here and changes made through
 * getCOSObject affect the same object.
 */
package org.apache.fop.render.pdf.apachepdfbox.pdmodel.cip4;

import org.apache.fop.render.pdf.apachepdfbox.cos.COSNames;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.common.COSObjectable;

public class CIP4Metadata implements COSObjectable {

	private final COSDictionary dictionary;

	public CIP4Metadata(COSDictionary dictionary) {
		this.dictionary = dictionary;
	}

	public COSBase getCOSObject() {
		return this.dictionary;
	}

	public COSDictionary getCIP4Accounting() {
        // getCOSDictionary yields null when the key is absent or maps to something that is not a
        // dictionary, so callers must check the result before use.
        return this.dictionary.getCOSDictionary(COSNames.CIP4_ACCOUNTING);
    }
	
	public COSDictionary getCIP4Administrator() {
        return this.dictionary.getCOSDictionary(COSNames.CIP4_ADMINISTRATOR);
    }

    public COSDictionary getCIP4Author() {
        return this.dictionary.getCOSDictionary(COSNames.CIP4_AUTHOR);
    }

    public COSBase getCIP4Conformance() {
        return this.dictionary.getDictionaryObject(COSNames.CIP4_CONFORMANCE);
    }

    public COSString getCIP4Creator() {
        // The cast assumes the entry is a string: a missing key gives null, but an entry of
        // another COS type throws ClassCastException.
        return (COSString) this.dictionary.getDictionaryObject(COSNames.CIP4_CREATOR);
    }

    public COSBase getCIP4JobID() {
        return this.dictionary.getDictionaryObject(COSNames.CIP4_JOB_ID);
    }

    public COSString getCIP4ModificationDate() {
        // Like the creator getter, this returns null for a missing key and throws
        // ClassCastException for a non-string value.
        return (COSString) this.dictionary.getDictionaryObject(COSNames.CIP4_MODIFICATION_DATE);
    }

    public void setModificationDate(COSString value) {
        this.dictionary.setItem(COSNames.CIP4_MODIFICATION_DATE, value);
    }

    public COSBase getCIP4ProjectID() {
        return this.dictionary.getDictionaryObject(COSNames.CIP4_PROJECT_ID);
    }

    public COSDictionary getCIP4Sender() {
        return this.dictionary.getCOSDictionary(COSNames.CIP4_SENDER);
    }
    
}
