/*
 * Holds one line of a document's text and ties it to its owning content object. Reads through
 * getText are checked against closed, transported, terminated-job and closed-instance states.
 * Writes are checked for changeability, then go through the content's change hook and mark both
 * the content and its document as modified.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentSignedException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.TextLine;
import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.util.debug.Debug;

public class TextLineImpl extends DocumentLineImpl implements DocumentLine, TextLine, Cloneable
{
    String mLineText;

    DocumentContentImpl mContent;

    TextLineImpl(String text, DocumentContentImpl content)
    {
        mContent = content;
        mLineText = text;
    }

    public String getText() throws DocumentClosedException, JobTerminatedException,
        MTextInstanceClosedException, DocumentTransportedException
    {
        // Without a content object or document there is nothing to validate against, so null is
        // returned instead of the stored text.
        if(mContent != null && mContent.mDocument != null)
        {
            mContent.mDocument.checkDocumentClosedOrTransported();
            mContent.mDocument.checkJobTerminated();
            mContent.mDocument.checkInstanceClosed();
            return intGetText();
        }
        return null;
    }

    /**
     * @return Returns the text.
     */
    public String intGetText()
    {
        // Returns the stored text without the document state checks that getText performs;
        // toString uses this path.
        return mLineText;
    }

    public void setText(String text) throws IllegalArgumentException,
        DocumentReadOnlyException, JobTerminatedException,
        MTextInstanceClosedException, DocumentSignedException
    {
        if(mContent != null)
        {
            // The changeability check runs before argument validation, so a read-only or signed
            // document is reported even when the text is also invalid.
            mContent.checkDocumentIsChangeable(false);
            
            DocumentNameValidator.checkStringNotNull(text);
            DocumentNameValidator.checkContainsFirstAsciiChars(text, true);
            
            if(text == null)
            {
                throw new IllegalArgumentException("The parameter text in TextLine.setText() must not be null");
            }
            if("".equals(text))
            {
                throw new IllegalArgumentException("The parameter text in TextLine.setText() must not be empty");
            }
            // Order matters: the content's pre-change hook runs while the old text is still in
            // place, then the text is replaced, and only then are the content and its document
            // flagged as modified.
            mContent.beforeContentChange();
            mLineText = text;
            mContent.setInternallyModified(true);
            ((DocumentImpl)mContent.getDocument()).setDirty(true);
        }
    }

    @Override
    public String toString()
    {
        try
        {
            return intGetText();
        }
        catch (JobTerminatedException e)
        {
            Debug.reportException("TextLineImpl.toString()", e, 2);
            return null;
        }
    }

    @Override
    public Object clone()
    {
        // The copy shares the same content object, so setText on either line checks and flags the
        // same document.
        return new TextLineImpl(mLineText, mContent);
    }
}
