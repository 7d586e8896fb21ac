/*
 * Records where a paragraph's reformatting should resume. When performed, it discards the
 * paragraph's formatted view and pushes a delayed action that revisits the paragraph from that
 * point. The resume position is set once through initializePositionOnce. A filtering visitor then
 * skips the spans before it, formats the span holding the position from the stored offset, and
 * hands every later span to the wrapped visitor.
 */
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

public class ParagraphReformat extends ElementReformat<PartialFormatterParagraph> {

	/**
	 * Resume position inside the paragraph; it is null until initializePositionOnce is first
	 * called.
	 */
	private LineFormatPosition mFirstPosition;
	
	public ParagraphReformat(Par par, PartialFormatterParagraph parFormatter, PartInstancePath.Backup instancePathBackup) {
		super(par, parFormatter, instancePathBackup);
	}
	
	/**
	 * Only the first call has an effect, so the earliest recorded position remains the resume
	 * point.
	 */
	public void initializePositionOnce(LineFormatPosition position) {
		if (mFirstPosition == null) {
			mFirstPosition = position;
		}
	}
	
	@Override
	public boolean isInitialized() {
		// Unlike the base class, which always reports true, this counts as initialized only once a
		// resume position is stored.
		if (mFirstPosition != null) return true;
		return false;
	}

    /**
     * Removes the view of the formatter representing this reformat element and
     * adds a {@link DelayedAction} which will reformat the paragraph.
     *
     * @param actions delayed action will be pushed to this stack
     */
    @Override
	public void perform(Stack<DelayedAction> actions, BreakContainerOptions extenalBreakOptions) {
        mFormatter.removeFormattedViewAndBorderBox();
        formatterUpdate(mFormatter.getTotalSizeIncrement(), !extenalBreakOptions.isColumnReformatting());
        // The base class pushes a plain accept of the element; this pushes an action that restarts
        // at mFirstPosition, wrapped together with the saved instance path backup.
        actions.push(AbstractPartialFormatter.wrap(new ParagraphReformatAction(), mInstancePathBackup));
	}
	
	
	private final class ParagraphReformatAction implements DelayedAction {

		@Override
		public void run(TonicFormatter target, BreakContainerOptions options, Stack<DelayedAction> actions) throws DOMVisitorException {
			// mFound switches on the first span identical to the resume span, and mFirstSpan is
			// cleared only for spans visited after that match.
			final DelegatingDOMVisitor filter = new DelegatingDOMVisitor(target.getDomVisitor()) {
			boolean mFound;
			private boolean mFirstSpan = true;
				
			@Override
			public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
				if (!mFound) {
					// Spans before the resume span return CONTINUE without reaching the wrapped
					// visitor, so they are not formatted again.
					if (mFirstPosition.getSpan() == element) {
						mFound = true;
						final PartialFormatterParagraph parFormatter = (PartialFormatterParagraph)getTarget();
						// mFirstSpan is still true here, so firstLine follows the offset alone:
						// offset 0 starts a first line, while offset 12 continues a line.
						final boolean firstLine = mFirstSpan && mFirstPosition.getSpanOffset() == 0;
						// The resume span is formatted directly by the paragraph formatter from
						// the stored position, not through the wrapped visitor.
						parFormatter.formatSpan(parFormatter.createLineFormatter(firstLine, element), mFirstPosition);
						return DOMVisitorResult.CONTINUE;
					} else {
						return DOMVisitorResult.CONTINUE;
					}
				} else {
					// From here on, spans are delegated to the wrapped visitor as in a normal
					// visit.
					mFirstSpan = false;
					return super.visitSpanStart(element, userData);
				}
			}
		};
			final Map userData = mFormatter.createNamedUserDataCopy();
			// Space before is dropped only during column reformatting, and only when the resume
			// position sits at the start of its span.
			if (mFirstPosition.getSpanOffset() == 0 && options.isColumnReformatting()) {
				final PropertyValues props = (PropertyValues)userData.get(mFormatter.getName());
				if (props != null) {
					final Spacing spacing = props.get(BackgroundBorderProperties.SPACE_BEFORE);
					final AbstractContentElementPartialFormatter columnFormatter = (AbstractContentElementPartialFormatter) target.getDomVisitor().getTarget();
					// The column formatter is the DOM visitor's current target, and an EMPTY
					// spacing is removed only if that column already has content.
					if (Spacing.EMPTY.equals(spacing) && !columnFormatter.isEmptyView()) {
						try {
							props.remove(BackgroundBorderProperties.SPACE_BEFORE);
						} catch (UnsupportedOperationException e) {
							userData.remove(mFormatter.getName());
						}
					}
				}
			}
			target.visitWithFilter(getElement(), filter, userData);
			// The omit-spacing flag is reset once the paragraph visit has finished.
			if (options != null) {
				options.setShouldOmitSpacingBefore(false);
			}
		}

		@Override
		public Element getTargetElement() {
			return getElement();
		}
		
		@Override
		public String toString() {
			return getElement().toString();
		}
		
	}

	@Override
	public ElementReformat createBasedOn(ElementReformat source) {
		// For another ParagraphReformat, the copy keeps this object's element, backup and resume
		// position but takes the source's formatter; any other source falls back to the base
		// class.
		if(source instanceof ParagraphReformat) {
			final ParagraphReformat parReformat = (ParagraphReformat)source;
			final ParagraphReformat newReformatItem = new ParagraphReformat((Par)getElement(), parReformat.mFormatter, mInstancePathBackup);
			newReformatItem.initializePositionOnce(mFirstPosition);
			return newReformatItem;
		}
		return super.createBasedOn(source);
	}	
}
