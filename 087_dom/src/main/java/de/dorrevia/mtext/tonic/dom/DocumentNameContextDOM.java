package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * Context to resolve document name relevant when executing scripts and calling methods 
 * during expression evaluation. To be used to access RefIdentifier in import element,
 * when used inside methods.
 */

public interface DocumentNameContextDOM extends DocumentNameContext
{
    
    /**
     * Returns the document name that applies to the given element during expression evaluation.
     */
    DocumentName getDocumentName(Element element);
}
