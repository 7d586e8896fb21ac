package de.dorrevia.mtext.tonic.format.action.reformat;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.PartialFormatterParagraph;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;

import java.util.Map;
import java.util.Stack;

/**
 * Reformat action for paragraph line based reformatting purpose.
 *
 */
public class ParagraphReformat extends ElementReformat<PartialFormatterParagraph> {
    /**
     * This stays null until initializePositionOnce receives a non-null position. The reformat
     * action reads it without a null check, so it must be set before that action runs.
     */
    private LineFormatPosition mFirstPosition;

    public ParagraphReformat(Par par, PartialFormatterParagraph parFormatter, PartInstancePath.Backup instancePathBackup) {
        super(par, parFormatter, instancePathBackup);
    }

    /**
     * Stores line format position as a starting point to reformat a paragraph which
     * was broken after the first visit of a subsequent container.
     *
     * @param position line format position corresponding to the broken line
     */
    public void initializePositionOnce(LineFormatPosition position) {
        // The first non-null position wins and later calls are ignored. Passing null leaves the
        // info uninitialized.
        if (mFirstPosition == null) {
            mFirstPosition = position;
        }
    }

    @Override
    public boolean isInitialized() {
        return mFirstPosition != null;
    }

    @Override
    public void perform(Stack<DelayedAction> actions, BreakContainerOptions breakOptions) {
        mFormatter.removeFormattedViewAndBorderBox();
        formatterUpdate(mFormatter.getTotalSizeIncrement(), !breakOptions.isColumnReformatting());
        // Unlike the base class, this resumes from the stored line position instead of
        // re-accepting the whole paragraph.
        actions.push(AbstractPartialFormatter.wrap(new ParagraphReformatAction(), mInstancePathBackup));
    }

    /**
     * Reformat action which reloads a paragraph from the DOM into this partial formatters.
     * <p/>
     */
    private final class ParagraphReformatAction implements DelayedAction {

        public void run(TonicFormatter formatter, BreakContainerOptions breakOptions, Stack<DelayedAction> actions) throws DOMVisitorException {
            DelegatingDOMVisitor filter = new DelegatingDOMVisitor(formatter.getDomVisitor()) {
                boolean mFound;
                // The first span of a PAR is marked to be the first span of a column/page/container.
                // So we mark this situation here to adjust the span (first-line) setting if needed.
                private boolean mFirstSpan = true;

                @Override
                public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
                    // Spans before the stored span are skipped without being delegated. The
                    // matching span is formatted from the stored position, and only spans after it
                    // reach the wrapped visitor.
                    if (!mFound) {
                        if (mFirstPosition.getSpan() == element) {
                            mFound = true;
                            PartialFormatterParagraph parFormatter = (PartialFormatterParagraph) getTarget();
                            // mFirstSpan is true at the match only for the paragraph's first span, so first-line
                            // settings apply exactly when the stored position is at offset 0 of that span.
                            boolean firstLine = mFirstSpan && mFirstPosition.getSpanOffset() == 0;
                            parFormatter.formatSpan(parFormatter.createLineFormatter(firstLine, element), mFirstPosition);
                            return DOMVisitorResult.CONTINUE;
                        } else {
                            mFirstSpan = false;
                            return DOMVisitorResult.CONTINUE;
                        }
                    } else {
                        mFirstSpan = false;
                        return super.visitSpanStart(element, userData);
                    }
                }
            };

            // copy user data to prevent side effects on the outside: visit code may
            // set properties which may be present in our created partial formatter too (names may
            // only differ by their formatter configuration). If we don't use a copy of user data
            // we get a class cast exception because stored properties of this formatter are casted
            // to a different class.
            Map userData = mFormatter.createNamedUserDataCopy();

            // Adjust paragraph properties in case of broken paragraph at top of the column.
            // F.e. if space-before is set on the first occurrence i.e. page 2 but shared style-sheet settings
            // on page 1 have an empty setting for the space-before.
            if ((mFirstPosition.getSpanOffset() == 0) && breakOptions != null && breakOptions.isColumnReformatting()) {
                // Paragraph properties are stored in user data under the formatter's name.
                PropertyValues props = (PropertyValues) userData.get(mFormatter.getName());
                if (props != null) {
                    Spacing spacing = props.get(BackgroundBorderProperties.SPACE_BEFORE);
                    AbstractContentElementPartialFormatter columnFormatter = (AbstractContentElementPartialFormatter) formatter.getDomVisitor().getTarget();
                    // An empty space-before is removed only when the column already shows content.
                    // This lets the setting from this occurrence take effect.
                    if (Spacing.EMPTY.equals(spacing) && !columnFormatter.isEmptyView()) {
                        try {
                            props.remove(BackgroundBorderProperties.SPACE_BEFORE);
                        } catch (UnsupportedOperationException e) {
                            // The property values may be unmodifiable; in that case the whole
                            // entry for this formatter is dropped from the copy instead.
                            userData.remove(mFormatter.getName());
                        }
                    }
                }
            }

            formatter.visitWithFilter(getElement(), filter, userData);

            // We are in the middle of par we shouldn't omit any spacing settings
            if (breakOptions != null) {
                breakOptions.setShouldOmitSpacingBefore(false);
            }
        }

        public Element getTargetElement() {
            return getElement();
        }

        public String toString() {
            return ParagraphReformat.this.getElement().toString();
        }
    }

    @Override
    public ElementReformat createBasedOn(ElementReformat reformatInfo) {
        if (reformatInfo instanceof ParagraphReformat) {
            ParagraphReformat parReformat = (ParagraphReformat) reformatInfo;
            // The new info keeps this paragraph element but uses the pattern's formatter. It
            // inherits this position, which may still be null and leave it uninitialized.
            ParagraphReformat newReformatItem = new ParagraphReformat((Par) getElement(), parReformat.mFormatter, mInstancePathBackup);
            newReformatItem.initializePositionOnce(mFirstPosition);
            return newReformatItem;
        } else {
            return super.createBasedOn(reformatInfo);
        }
    }
}
