package de.dorrevia.mtext.tonic.domdiff.string;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * <p>
 * A visitor collecting the text of the visited spans.
 * <p>
 * Images, inline fields, page counts, page numbers and note references are
 * represented by single private-use characters; other items contribute
 * their resolved text.
 */
public class ParTextVisitor extends DOMVisitorAdapter
{
    
    private final StringBuilder mResult = new StringBuilder();

    @Override
    public DOMVisitorResult visitSpanStart(Span element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
        for (SpanItem si: element.getItems()) {
            if (si instanceof Text) {
                mResult.append(((Text)si).getText());
            } else if (si instanceof InlineImage) {
                // Each such item adds a single private-use character, so the paragraph LCS counts
                // it as one unit and matches it only against an item of the same kind.
                mResult.append('\uE000');
            } else if (si instanceof AbstractInlineField) {
                mResult.append("\uE001");
            } else if (si instanceof PageCount) {
                mResult.append("\uE002");
            } else if (si instanceof PageNumber) {
                mResult.append("\uE003");
            } else if (si instanceof NoteRef) {
                mResult.append("\uE004");
            } else {
                // Any other item contributes its text as resolved for the current part instance
                // and language context.
                mResult.append(si.resolveText(getCurrentInstance(), LanguageContext.get()));
            }
        }

        return super.visitSpanStart(element, userData);
    }
    
    /**
     * <p>
     * Cleans the result to be ready for re-running.
     */
    public void clean() {
        // Only the collected text is cleared; the instance path is left unchanged.
        mResult.setLength(0);
    }
    
    /**
     * @return The collected string.
     */
    public String getResult() {
        return mResult.toString();
    }
}
