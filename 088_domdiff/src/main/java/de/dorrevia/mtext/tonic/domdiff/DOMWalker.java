/*
 * Turns an element tree into a flat sequence of begin and end MTextElementTag notifications for an
 * IDOMVisitor, then signals the end with finish. run wraps the visitor in a DOMWalkerVisitor and
 * lets the root element drive the walk through accept. The adapter's callbacks emit one tag at the
 * start and one at the end of each span, paragraph and container. While walking, the adapter keeps
 * two pieces of state that all callbacks share: the registry contexts pushed for each content
 * element still open, and the depth of nested part references, which every emitted tag records.
 */
package de.dorrevia.mtext.tonic.domdiff;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.domdiff.string.MTextElementTag;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.util.diff.string.AbstractNamedTag;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * <p>
 * Walks the model and calls an {@link IDOMVisitor IDOMVisitor(-implementation)}.
 */
public class DOMWalker {

    /**
     * Receiver of all tags. Each run builds a fresh adapter, so one walker can be run several
     * times and each run starts with depth 0 and an empty context stack.
     */
    private final IDOMVisitor mVisitor;

    /**
     * @param visitor
     *            The {@link IDOMVisitor IDOMVisitor} to be called during {@link #run(Element)}.
     */
    public DOMWalker(IDOMVisitor visitor) {
        mVisitor = visitor;
    }
    
    /**
     * Internal wrapper containing a counter of nested part-reference instances
     * to be able to detect situations where different linear start/end
     * sequences need to be interpreted as the same element by diff algorithms.
     * <p>
     * <pre>
     * ---a---
     *   -b)s  refs instance of s
     *   -c)e
     * ---a---
     * </pre>
     * <p>
     * This is the same as:
     * </p>
     * <p>
     * <pre>
     * ---a---
     *   ------
     *   -b)s
     *   -c)e
     *   ------
     * ---a---
     * </pre>
     */
    private static class DOMWalkerVisitor extends DOMVisitorAdapter {

        /**
         * Same receiver as the walker's; each tag is handed to it as soon as it is built.
         */
        private final IDOMVisitor mVisitor;

        /**
         * Current nesting depth of part references, copied into every tag's position. Because
         * Position equality compares it, the same element reached at different depths yields
         * distinct positions.
         */
        private int mPartRefCounter;

        /**
         * One entry per open content element, holding exactly the context classes the registry
         * returned for its push. The matching end pops those and no others, so nested elements
         * unwind in reverse order.
         */
        private final Stack<List<Class<? extends Context>>> mContexts = new Stack<>();

        /**
         * @param visitor
         *            The {@link IDOMVisitor IDOMVisitor} to notify.
         */
        public DOMWalkerVisitor(IDOMVisitor visitor) {
            mVisitor = visitor;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
            // The registry's return value is kept so that contentElementEnd can undo precisely
            // this push.
            mContexts.push(ContextRegistry.getInstance().pushContexts(new ContextSource[]{element}));
            return super.contentElementStart(visitor, element, userData);
        }

        @Override
        protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element, DOMVisitorResult currentResult) throws DOMVisitorException {
            // Relies on start and end calls arriving strictly paired and nested; an unmatched end
            // would pop another element's contexts or throw EmptyStackException.
            ContextRegistry.getInstance().popContexts(mContexts.pop());
            return super.contentElementEnd(visitor, element, currentResult);
        }
 
        @Override
        @SuppressWarnings("unchecked")
        public DOMVisitorResult visitSpanStart(Span element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
            // Begin and end tags of the same span carry the same instance and depth, so their
            // positions differ only in the start flag.
            mVisitor.beginElement(new MTextElementTag(AbstractNamedTag.TagType.BEGIN, getCurrentInstance(), element, mPartRefCounter));
            return super.visitSpanStart(element, userData);
        }

        public DOMVisitorResult visitSpanEnd(Span element, DOMVisitorResult currentResult) throws DOMVisitorException {
            mVisitor.endElement(new MTextElementTag(AbstractNamedTag.TagType.END, getCurrentInstance(), element, mPartRefCounter));
            return DOMVisitorResult.CONTINUE;
        }

        @SuppressWarnings("unchecked")
        public DOMVisitorResult visitParStart(Par element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
            // Paragraph tags are the ones MTextElementTag.contentEquals later compares by text,
            // resolving that text with the instance recorded here.
            mVisitor.beginElement(new MTextElementTag(AbstractNamedTag.TagType.BEGIN, getCurrentInstance(), element, mPartRefCounter));
            return DOMVisitorResult.CONTINUE;
        }

        public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException {
            mVisitor.endElement(new MTextElementTag(AbstractNamedTag.TagType.END, getCurrentInstance(), element, mPartRefCounter));
            return DOMVisitorResult.CONTINUE;
        }

        @Override
        @SuppressWarnings("unchecked")
        public DOMVisitorResult visitContainerStart(AbstractContainer element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
            // Containers get begin and end tags like spans and paragraphs, so the diff sequence
            // reflects container nesting as well.
            mVisitor.beginElement(new MTextElementTag(AbstractNamedTag.TagType.BEGIN, getCurrentInstance(), element, mPartRefCounter));
            return super.visitContainerStart(element, userData);
        }

        @Override
        public DOMVisitorResult visitContainerEnd(AbstractContainer element, DOMVisitorResult currentResult) throws DOMVisitorException {
            mVisitor.endElement(new MTextElementTag(AbstractNamedTag.TagType.END, getCurrentInstance(), element, mPartRefCounter));
            return super.visitContainerEnd(element, currentResult);
        }
        
        @Override
        protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
            // Elements visited between this start and the matching partRefEnd are tagged with the
            // raised depth.
            mPartRefCounter++;
            return super.partRefStart(visitor, element, userData);
        }
        
        @Override
        protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef element, DOMVisitorResult currentResult) throws DOMVisitorException {
            // Restores the outer depth, so siblings that follow the part reference get the same
            // depth as elements before it.
            mPartRefCounter--;
            return super.partRefEnd(visitor, element, currentResult);
        }        
    }

    /**
     * <p>
     * Walks though <code>rootElement</code> and calls the {@link IDOMVisitor IDOMVisitor}.
     * 
     * @param rootElement
     *            The {@link de.dorrevia.mtext.tonic.dom.element.Element Element} to examine.
     */
    public void run(Element rootElement) {
        // A new adapter per run keeps the depth and the context stack from carrying over between
        // runs.
        final DOMWalkerVisitor adapter = new DOMWalkerVisitor(mVisitor);
        try {
            // A DOMVisitorException stops the walk where it occurs and is not passed on to the
            // caller.
            rootElement.accept(adapter, null);
        } catch (DOMVisitorException e) {
            // ignored
        }
        // Reached both after a complete walk and after one stopped by an exception.
        mVisitor.finish();
    }
}
