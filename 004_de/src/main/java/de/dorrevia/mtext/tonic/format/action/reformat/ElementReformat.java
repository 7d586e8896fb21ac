package de.dorrevia.mtext.tonic.format.action.reformat;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;

import java.util.Stack;

/**
 * Provides information about an element which causes an reformatting of that element (and
 * it's parents) on the current format target element. E.g. because it's too large or too
 * many Spans can not fit on one Column.
 */
public class ElementReformat <F extends AbstractContentElementPartialFormatter> {
	
	private final AbstractElement mElement;
	protected final F mFormatter;
	protected PartInstancePath.Backup mInstancePathBackup;
	
	/**
	 * @param formatter is usually the formatter of the element
	 */
	public ElementReformat(AbstractElement element, F formatter, PartInstancePath.Backup instancePathBackup) {
		mElement = element;
		mFormatter = formatter;
		mInstancePathBackup = instancePathBackup;
	}

    /**
     * Removes the view of the formatter representing this reformat element and
     * adds a {@link DelayedAction} which will reformat the element.
     *
     * @param actions delayed action will be pushed to this stack
     */
    public void perform(Stack<DelayedAction> actions, BreakContainerOptions extenalBreakOptions) {
        mFormatter.removeFormattedViewAndBorderBox();
        // During column reformatting the parent's empty box is kept; only outside it may the
        // parent remove it.
        formatterUpdate(mFormatter.getTotalSizeIncrement(), !extenalBreakOptions.isColumnReformatting());
        // The pushed action visits the element again with ACCEPT, paired with the instance path
        // backup taken at construction.
        actions.push(AbstractPartialFormatter.wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.ACCEPT), mInstancePathBackup));
    }

	public AbstractElement getElement() {
		return mElement;
	}

	protected F getFormatter() {
		return mFormatter;
	}
	
	protected void formatterUpdate(int sizeForDecrementation, boolean canBeRemoved) {
		mFormatter.extendedContentSizeDecrementation(sizeForDecrementation, false);
		if (canBeRemoved) mFormatter.getParentFormatter().removeEmptyBoxIfNeeded();
	}
	
	@Override
	public String toString() {
		return "ElementReformattingInfo [mElement=" + (mElement != null ? mElement.getClass().getSimpleName() + "@" + mElement.hashCode() : null) + "]";
	}

	public ElementReformat createBasedOn(ElementReformat source) {
		// The copy takes element and formatter from the source but keeps this object's instance
		// path backup.
		return new ElementReformat<F>(source.getElement(), (F)source.getFormatter(), mInstancePathBackup);
	}

	public boolean isReformatExpected() {
		final F formatter = getFormatter();
		if (formatter == null) {
			return true;
		}
		
		// Without a formatter or a content parent a reformat is always expected; otherwise only
		// when that parent is not a DOM style column break.
		final AbstractContentElementPartialFormatter parentFormatter = formatter.getContentFormatterParent();
		if (parentFormatter == null) {
			return true;
		}
		
		return !parentFormatter.isDomStyleColumnBreak(); 
	}

	public boolean isInitialized() {
		return true;
	}

	public boolean isValidView() {
		// Needs a formatter, unlike isReformatExpected, which accepts a null one.
		return getFormatter().isValidView();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only element and instance path backup take part, so two reformats of one element at the
		// same path are equal whatever their formatters.
		result = prime * result + ((mElement == null) ? 0 : mElement.hashCode());
		result = prime * result + ((mInstancePathBackup == null) ? 0 : mInstancePathBackup.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class match: a ParagraphReformat never equals a plain ElementReformat for the same
		// element.
		if (getClass() != obj.getClass()) return false;
		ElementReformat other = (ElementReformat)obj;
		if (mElement == null) {
			if (other.mElement != null) return false;
		} else if (!mElement.equals(other.mElement)) return false;
		if (mInstancePathBackup == null) {
			if (other.mInstancePathBackup != null) return false;
		} else if (!mInstancePathBackup.equals(other.mInstancePathBackup)) return false;
		return true;
	}
}
