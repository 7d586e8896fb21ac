/*
 * Turns a markup reader's callbacks into a tree of SimpleMarkupNode blocks. A stack holds the open
 * blocks with the root at the bottom, and each event adds a node to the top block. Start/end
 * callbacks for spans, markers and block fields close the top block when it has the same
 * identifier; otherwise they open a new one. Errors are only recorded during callbacks, so build
 * must be called after the last event to check nesting and obtain the root's children.
 */
package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;

import java.util.List;
import java.util.Objects;
import java.util.Stack;

class SimpleMarkupDOMBuilder implements SimpleMarkupHandler {

    /**
     * The top of the stack receives new children; the root is pushed in the constructor, and no
     * callback pops it because none of them pops a plain Block.
     */
    private final Stack<SimpleMarkupNode.Block> mBlockStack = new Stack<>();

    private final SimpleMarkupNode.Block mRootBlock = new SimpleMarkupNode.Block();

    /**
     * Kept as a flag because the handler methods declare no checked exceptions; build turns it
     * into a DOMVisitorException.
     */
    private boolean mUnmatchedPartEnd = false;

    public SimpleMarkupDOMBuilder() {
        // each simple markup has one root block
        mBlockStack.push(mRootBlock);
    }

    @Override
    public void onText(String text) {
        SimpleMarkupNode.Block block = mBlockStack.peek();

        // append text to an existing text node to have only one
        List<SimpleMarkupNode> children = block.getChildren();
        // Consecutive text events merge into one Text node, e.g. "ab" then "c" becomes a single
        // "abc"; the last node is replaced rather than changed.
        if (!children.isEmpty()) {
            SimpleMarkupNode lastItem = children.get(children.size() - 1);
            if (lastItem instanceof SimpleMarkupNode.Text) {
                SimpleMarkupNode.Text lastText = (SimpleMarkupNode.Text) lastItem;
                children.set(children.size() - 1,
                        new SimpleMarkupNode.Text(lastText.getText() + text));
                return;
            }
        }
        children.add(new SimpleMarkupNode.Text(text));
    }

    @Override
    public void onRef(String type, String name) {
        SimpleMarkupNode.Block block = mBlockStack.peek();
        block.getChildren().add(new SimpleMarkupNode.Ref(type, name));
    }

    @Override
    public void onData(String expression) {
        SimpleMarkupNode.Block block = mBlockStack.peek();
        block.getChildren().add(new SimpleMarkupNode.Data(expression));
    }

    @Override
    public void onPartStart(String identifier) {
        SimpleMarkupNode.Part part = new SimpleMarkupNode.Part(identifier);

        if (!mBlockStack.isEmpty()) {
            SimpleMarkupNode.Block top = mBlockStack.peek();
            top.getChildren().add(part);
        }

        mBlockStack.push(part);
    }

    @Override
    public void onPartEnd() {
        // Pops the innermost open block only if it is a part.
        if (mBlockStack.peek() instanceof SimpleMarkupNode.Part) {
            mBlockStack.pop();
        } else {
            // A part end is flagged when no part is open, or when a span, marker or field is still
            // open inside the part; the block stays open, and build fails.
            mUnmatchedPartEnd = true;
        }
    }

    @Override
    public void onSpanStartEnd(String identifier) {
        SimpleMarkupNode.Block top = mBlockStack.peek();

        // The same identifier closes the span and a different one nests a new span: "b" then "i"
        // opens two levels, and a following "i" closes the inner one. Objects.equals lets null
        // identifiers match.
        if (top instanceof SimpleMarkupNode.Span &&
                Objects.equals(((SimpleMarkupNode.Span) top).getIdentifier(), identifier)) {
            // close span
            mBlockStack.pop();
        } else {
            // open span
            SimpleMarkupNode.Span span = new SimpleMarkupNode.Span(identifier);
            top.getChildren().add(span);
            mBlockStack.push(span);
        }
    }

    @Override
    public void onMarkerStartEnd(String name) {
        SimpleMarkupNode.Block top = mBlockStack.peek();

        // Toggles by marker name, the same way spans toggle by identifier.
        if (top instanceof SimpleMarkupNode.Marker &&
                Objects.equals(((SimpleMarkupNode.Marker) top).getName(), name)) {
            // close marker
            mBlockStack.pop();
        } else {
            // open marker
            SimpleMarkupNode.Marker marker = new SimpleMarkupNode.Marker(name);
            top.getChildren().add(marker);
            mBlockStack.push(marker);
        }
    }

    @Override
    public void onFieldStartEnd(String field, String name) {
        SimpleMarkupNode.Block top = mBlockStack.peek();

        // Only fields in BLOCK_FIELDS act as containers, closed by a call with equal field and
        // name; other fields are leaves and are never pushed.
        if (SimpleMarkupNode.Field.BLOCK_FIELDS.contains(field)) {
            if (top instanceof SimpleMarkupNode.Field &&
                    Objects.equals(((SimpleMarkupNode.Field) top).getField(), field) &&
                    Objects.equals(((SimpleMarkupNode.Field) top).getName(), name)) {
                // close field
                mBlockStack.pop();
            } else {
                // open field
                SimpleMarkupNode.Field f = new SimpleMarkupNode.Field(field, name);
                top.getChildren().add(f);
                mBlockStack.push(f);
            }
        } else {
            SimpleMarkupNode.Field f = new SimpleMarkupNode.Field(field, name);
            top.getChildren().add(f);
        }
    }

    public List<SimpleMarkupNode> build() throws DOMVisitorException {
        // An unmatched part end is reported before any unclosed block.
        if (mUnmatchedPartEnd) {
            throw new DOMVisitorException("Part end without matching part start");
        }

        // A stack deeper than the root means a part, span, marker or block field was opened and
        // never closed.
        if (mBlockStack.size() > 1) {
            // the block is never closed
            throw new DOMVisitorException("Block not closed");
        }

        return mRootBlock.getChildren();
    }
}
