/*
 * Holds one document sent to a receiver, with its control job as raw bytes, as a parsed object, or
 * both, plus type, confidentiality level, origin and resource store state. It is Serializable so
 * the whole pack can be passed across a receiver boundary. The four-argument constructor delegates
 * to the full one and leaves the parsed control job, confidentiality level, origin and store state
 * null. Input id, document type, confidentiality level and store state can be replaced later;
 * document bytes, both control job forms and origin are fixed at construction.
 */
package de.dorrevia.moms.receiver.api;

import de.dorrevia.moms.MtextResourceStoreState;
import de.dorrevia.moms.controljob.model.ControlJob;

import java.io.Serializable;

public class DocumentPack implements Serializable {

    private static final long serialVersionUID = 2L;
    /**
     * Key for the confidentiality level; Receiver.PROP_CONFIDENTIALITY reuses this same string.
     */
    public static final String KEY_CONFIDENTIALITY_LEVEL = "ConfidentialityLevel";
    /**
     * Neither constructor applies this value, so a pack built with four arguments reports a null
     * confidentiality level until one is set.
     */
    public static final Byte DEFAULT_CONFIDENTIALITY_LEVEL = 10;

    private Long inputId;

    /**
     * The caller's array is stored and returned as is, so later changes to it by either side are
     * visible through this pack.
     */
    private final byte[] document;

    private final byte[] controlJob;

    /**
     * Parsed control job kept next to the raw bytes in controlJob; nothing in this class keeps the
     * two in agreement.
     */
    private final ControlJob controlJobO;

    private String documentType;

    private Byte confidentialityLevel;
    
    private final String documentOrigin;
    
    private MtextResourceStoreState mtextResourceStoreState;

    public DocumentPack(Long inputId, byte[] document, byte[] controlJob, String documentType) {
        this(inputId, document, null, controlJob, documentType, null, null, null);
    }

    public DocumentPack(Long inputId, byte[] document, ControlJob controlJobO, byte[] controlJob, String documentType,
        Byte confidentialityLevel, String documentOrigin, MtextResourceStoreState mtextResourceStoreState) {
        this.inputId = inputId;
        this.document = document;
        this.controlJob = controlJob;
        this.controlJobO = controlJobO;
        this.documentType = documentType;
        this.confidentialityLevel = confidentialityLevel;
        this.documentOrigin = documentOrigin;
        this.mtextResourceStoreState = mtextResourceStoreState;
    }

    public byte[] getDocument() {
        return document;
    }

    public byte[] getControlJob() {
        return controlJob;
    }

    public String getDocumentType() {
        return documentType;
    }

    public Long getInputId() {
        return inputId;
    }

    public Byte getConfidentialityLevel() {
        return confidentialityLevel;
    }

    public void setConfidentialityLevel(Byte confidentialityLevel) {
        this.confidentialityLevel = confidentialityLevel;
    }

    @Override
    public String toString() {
        // Document and control job contents are left out, and the level appears only when
        // non-null, e.g. "DocumentPack{inputId: 5, documentType: 'PDF'}".
        return "DocumentPack{" + "inputId: " + inputId + ", documentType: '" + documentType + "'"
            + (confidentialityLevel == null ? "" : ", confidentialityLevel: " + confidentialityLevel) + '}';
    }

    /**
     * Takes a primitive long, so it cannot set inputId back to null, although the constructors
     * accept null.
     */
    public void setInputId(long inputId) {
        this.inputId = inputId;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public ControlJob getControlJobO() {
        return controlJobO;
    }

    public String getDocumentOrigin() {
        return documentOrigin;
    }

    public MtextResourceStoreState getMtextResourceStoreState() {
        return mtextResourceStoreState;
    }

    public void setMtextResourceStoreState(MtextResourceStoreState mtextResourceStoreState) {
        this.mtextResourceStoreState = mtextResourceStoreState;
    }
}
