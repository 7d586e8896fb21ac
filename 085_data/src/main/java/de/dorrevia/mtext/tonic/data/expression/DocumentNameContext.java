/*
 * A Context that holds the active document name, which a single getter and setter pair reads and
 * replaces.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.context.Context;

public interface DocumentNameContext extends Context {

    public DocumentName getActiveDocumentName();

    public void setActiveDocumentName(DocumentName activeDocumentName);

}
