/*
 * Collects PDF name objects used as dictionary keys for document-part structures and CIP4_
 * metadata, each created once as a constant so other code can share it instead of rebuilding the
 * name from a string.
 */
package org.apache.fop.render.pdf.apachepdfbox.cos;

import org.apache.pdfbox.cos.COSName;

public class COSNames {

    /**
     * getPDFName returns PDFBox's cached COSName for a given string, so repeated lookups of the
     * same string yield this same object.
     */
    public final static COSName DPART         = COSName.getPDFName("DPart");
    public final static COSName DPARTS        = COSName.getPDFName("DParts");
    public final static COSName START         = COSName.getPDFName("Start");
    public final static COSName END           = COSName.getPDFName("End");
    public final static COSName DPM           = COSName.getPDFName("DPM");
    public final static COSName DPART_ROOT    = COSName.getPDFName("DPartRoot");
    public final static COSName DPART_ROOT_NODE = COSName.getPDFName("DPartRootNode");
    public final static COSName RECORD_LEVEL  = COSName.getPDFName("RecordLevel");
    public final static COSName NODE_NAME_LIST = COSName.getPDFName("NodeNameList");

    /**
     * The CIP4_ keys fall into two groups: the root and metadata keys here, and the individual
     * field keys that follow.
     */
    public final static COSName CIP4_ROOT     = COSName.getPDFName("CIP4_Root");
    public final static COSName CIP4_METADATA = COSName.getPDFName("CIP4_Metadata");

    public final static COSName CIP4_ACCOUNTING = COSName.getPDFName("CIP4_Accounting");
    public final static COSName CIP4_ADMINISTRATOR = COSName.getPDFName("CIP4_Administrator");
    public final static COSName CIP4_AUTHOR   = COSName.getPDFName("CIP4_Author");
    public final static COSName CIP4_CONFORMANCE = COSName.getPDFName("CIP4_Conformance");
    public final static COSName CIP4_CREATOR  = COSName.getPDFName("CIP4_Creator");
    public final static COSName CIP4_JOB_ID   = COSName.getPDFName("CIP4_JobID");
    public final static COSName CIP4_MODIFICATION_DATE = COSName.getPDFName("CIP4_ModificationDate");
    public final static COSName CIP4_PROJECT_ID  = COSName.getPDFName("CIP4_ProjectID");
    public final static COSName CIP4_SENDER   = COSName.getPDFName("CIP4_Sender");
}
