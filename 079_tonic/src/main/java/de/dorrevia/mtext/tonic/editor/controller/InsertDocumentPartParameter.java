/*
 * Carries a document and a tree position for inserting a document part, plus the part reference
 * chosen later through setModel, null until then. getInsertionPointRules resolves the parent
 * element at the position within the document, finds the part enclosing it, and returns that
 * part's insertion point rules, or null when no part encloses it.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

public class InsertDocumentPartParameter  {

    private final Document mDocument;
    private final TreePosition mPosition;
    private DocumentPartRef mModel;
    
    public InsertDocumentPartParameter(Document document, TreePosition position) {
        mDocument = document;
        mPosition = position;
    }
    
    
    public Document getDocument() {
        return mDocument;
    }
        
    public TreePosition getPosition() {
        return mPosition;
    }
    
    public void setModel(DocumentPartRef model) {
        mModel = model;
    }
    
    public DocumentPartRef getModel() {
        return mModel;
    }
    
    public String getInsertionPointRules() {
        Part part = ElementFinder.getParentPart(mPosition.resolveParent(mDocument));
        return part == null ? null : part.getInsertionPointRules();
    }
    
}
