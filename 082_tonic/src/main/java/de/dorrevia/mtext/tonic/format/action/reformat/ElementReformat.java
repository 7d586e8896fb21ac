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
 * Holds reformatting information i.e. elements which can't entirely displayed in a container are
 * reformatted in subsequent containers.
 * <p/>
 *
 * @param <F> formatter type
 */
public class ElementReformat<F extends AbstractContentElementPartialFormatter> {

    private final AbstractElement mElement;

    // partial formatter which has a still loaded view at the time when this reformat instance was created
    protected final F mFormatter;

    protected PartInstancePath.Backup mInstancePathBackup;

    public ElementReformat(AbstractElement element, F formatter, PartInstancePath.Backup instancePathBackup) {
        mElement = element;
        mFormatter = formatter;
        mInstancePathBackup = instancePathBackup;
    }

    public void perform(Stack<DelayedAction> actions, BreakContainerOptions breakOptions) {
        // The existing view is dropped and its size removed. An empty parent box is only removed
        // outside column reformatting.
        mFormatter.removeFormattedViewAndBorderBox();
        formatterUpdate(mFormatter.getTotalSizeIncrement(), !breakOptions.isColumnReformatting());

        // An ACCEPT action re-visits the whole element, using the stored path backup.
        actions.push(AbstractPartialFormatter.wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.ACCEPT), mInstancePathBackup));
    }

    /**
     * @return the element associated with this reformatting task
     */
    public AbstractElement getElement() {
        return mElement;
    }

    /**
     * @return formatter
     */
    protected F getFormatter() {
        return mFormatter;
    }

    /**
     * Decrements displayed size and removes this formatter instance from the partial formatter DOM.
     */
    protected void formatterUpdate(int sizeForDecrementation, boolean canBeRemoved) {
        // The total size increment is subtracted from the extended content size.
        mFormatter.extendedContentSizeDecrementation(sizeForDecrementation, false);
        if (canBeRemoved) {
            mFormatter.getParentFormatter().removeEmptyBoxIfNeeded();
        }
    }

    @Override
    public String toString() {
        return "ElementReformattingInfo ["
                + "mElement=" + (mElement != null ? mElement.getClass().getSimpleName() + "@" + mElement.hashCode() : null)
                + "]";
    }

    /**
     * @param reformatInfo pattern instance
     * @return new created buffered element instance
     */
    public ElementReformat createBasedOn(ElementReformat reformatInfo) {
        // The result takes the pattern's element and formatter but keeps this instance's path
        // backup.
        return new ElementReformat(reformatInfo.getElement(), reformatInfo.getFormatter(), mInstancePathBackup);
    }

    /**
     * Should be used in combination with added reformatInfo actions only (top level buffered actions are not into consideration).
     * <p/>
     * Without left sibling only visit actions are available: signifies a previously formatted i.e. accepted element which can't be reformatted - e.g TABLE
     *
     * @return true: if we are possibly interested to reformat the first successive container
     */
    public boolean isReformatExpected() {
        F formatter = getFormatter();
        // Without a formatter or a content parent, a reformat is always expected.
        if (formatter == null) {
            return true;
        }
        AbstractContentElementPartialFormatter parentFormatter = formatter.getContentFormatterParent();
        if (parentFormatter == null) {
            return true;
        }
        // A parent with a DOM column break style suppresses the expected reformat.
        return !parentFormatter.isDomStyleColumnBreak();
    }

    /**
     * @return true: if this element is initialized and can be initialized again (true if no reformatting was performed at all => INIT phase was finished)
     */
    public boolean isInitialized() {
        // Plain elements have no INIT phase of their own, so they always count as initialized.
        return true;
    }

    public boolean isValidView() {
        return getFormatter().isValidView();
    }

    @Override
    public int hashCode() {
        // Only the element and path backup are hashed, matching equals; the formatter plays no
        // part.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mElement == null) ? 0 : mElement.hashCode());

        result = prime * result + ((mInstancePathBackup == null) ? 0 : mInstancePathBackup.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a plain ElementReformat never equals a
        // ParagraphReformat.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ElementReformat other = (ElementReformat) obj;
        if (mElement == null) {
            if (other.mElement != null) {
                return false;
            }
        } else if (!mElement.equals(other.mElement)) {
            return false;
        }

        if (mInstancePathBackup == null) {
            if (other.mInstancePathBackup != null) {
                return false;
            }
        } else if (!mInstancePathBackup.equals(other.mInstancePathBackup)) {
            return false;
        }
        return true;
    }
}
