/*
 * Serializes a DOM subtree into XML markup while it is visited, appending to one shared buffer.
 * contentElementStart writes an element's start tag and raises the depth counter,
 * contentElementEnd lowers it and writes the end tag, so start and end calls must come in matching
 * pairs. visitSpanStart opens the span through contentElementStart and then writes its escaped
 * item text, so the text lands inside the tag. The element at depth 0 gets tags only when
 * includeRoot is set, and pretty printing adds newlines and depth-based padding. getResult returns
 * everything appended so far.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import freemarker.template.utility.StringUtil;

import java.util.Map;

public class DOMNodeXMLMarkupBuilder extends AbstractDOMNodeVisitor
{
    /**
     * When false, the element at depth 0 gets no tags and only its descendants do.
     */
    private final boolean mIncludeRoot;
    private final StringBuilder mResult = new StringBuilder();
    private final boolean mPrettyPrint;
    /**
     * Nesting depth, used both to decide whether tags are written and as the indentation level.
     */
    private int mLevel;

    public DOMNodeXMLMarkupBuilder(
            AbstractPartInstance currentInstance,
            boolean includeRoot,
            boolean prettyPrint)
    {
        super(true, new PartInstancePath(currentInstance));
        mIncludeRoot = includeRoot;
        mPrettyPrint = prettyPrint;
    }


    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
    {
        contentElementStart(this, element, userData);

        for (SpanItem i : element.getItems()) {
            // Each item's text is resolved for the current part instance and the active language,
            // then XML-escaped so characters such as < or & in data cannot break the markup.
            mResult.append(StringUtil.XMLEnc(i.resolveText(this.getCurrentInstance(), LanguageContext.get())));
        }
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    protected DOMVisitorResult contentElementStart(
            DOMVisitor visitor,
            ContentElement element,
            Map userData)
            throws DOMVisitorException
    {
        // Example: with includeRoot false, the first element is seen at level 0 and writes
        // nothing, while its children at level 1 get tags.
        if (mIncludeRoot || mLevel > 0) {
            if (mPrettyPrint) {
                // Avoids a leading newline before the very first tag in the output.
                if (mResult.length() > 0) {
                    mResult.append('\n');
                }
                DataNodeModel.padding(mResult, mLevel);
            }
            DOMNodeModel model = new DOMNodeModel(element, this.getCurrentInstance());
            buildStartTag(mResult, element, model);
        }
        // Incremented even when the tag was suppressed, so the decrement in contentElementEnd
        // restores the same level.
        mLevel++;
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Shared by the visitor and other callers in the package; attribute values pass through
     * XMLEncQAttr, which escapes them for use inside the double quotes written here.
     */
    static void buildStartTag(StringBuilder result, ContentElement element, DOMNodeModel model)
    {
        result.append("<");
        result.append(DOMNodeModel.nodeName(element));

        for (String a : model.attributeNames()) {
            result.append(" ");
            result.append(a);
            result.append("=\"");
            result.append(StringUtil.XMLEncQAttr(model.attr(a)));
            result.append("\"");
        }
        result.append(">");
    }

    @Override
    protected DOMVisitorResult contentElementEnd(
            DOMVisitor visitor,
            ContentElement element,
            DOMVisitorResult currentResult) throws DOMVisitorException
    {
        // Decremented before the test so the end tag sees the same level its matching start tag
        // saw.
        mLevel--;
        if (mIncludeRoot || mLevel > 0) {
            // Spans close on the same line as their text; other elements close on a new line,
            // padded to their own level.
            if (mPrettyPrint && !(element instanceof Span)) {
                mResult.append('\n');
                DataNodeModel.padding(mResult, mLevel);
            }

            mResult.append("</");
            mResult.append(DOMNodeModel.nodeName(element));
            mResult.append(">");
        }
        return DOMVisitorResult.CONTINUE;
    }


    public String getResult()
    {
        return mResult.toString();
    }
}
