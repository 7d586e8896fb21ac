package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SyntaxElement;

/**
 * Über getDocumentName() wird der Name des Dokumentes geliefert, in dem abgespeichert wird.
 */
public interface IDocumentNameProvider {

    /**
     * The name of the document into which the property value is saved.
     */
    DocumentName getDocumentName();

    /**
     * The document element itself, as a syntax element next to its name.
     */
    SyntaxElement getDocument();
}
