/*
 * Registry context carrying the document name that the $system DocumentName property reports, read
 * on each access.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.context.Context;

public class SystemScriptableDocumentNameContext implements Context
{
    private String mDocumentName;

    public SystemScriptableDocumentNameContext(String documentName)
    {
        // Null and temporary names are both stored as null, so getDocumentName() never returns a
        // temporary name.
        this.mDocumentName = (documentName == null || isTemporary(documentName)) ? null : documentName;
    }

    public static boolean isTemporary(String documentName)
    {
        // Temporary means the name part that DocumentName parses out starts with "~~".
        return (new DocumentName(documentName).getName().startsWith("~~"));
    }

    public String getDocumentName()
    {
        return this.mDocumentName;
    }
}
