package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;

/**
 * A generic abstract alternative break info.
 * Stores an element and its formatter whose content can be removed and formatted again later.
 * In addition, holds a {@link PartInstancePath.Backup} which is used as instance path while
 * the content is cleared and while wrapped actions are run.
 * @param <T> the type of formatter to break.
 */
public abstract class AbstractAlternativeBreakInfo<T extends AbstractContentElementPartialFormatter> implements AlternativeBreakInfo {

    private final AbstractElement mElement;
    protected final T mFormatter;
    private boolean mIsActive;
    /**
     * whether the break target is the same container
     * false -> the empty box left over in the parent formatter may need to be removed
     */
    private boolean mIsSameContainerTarget;
    /** Amount of items in the container this info corresponds to that are going to be formatted as part of an alternative break. */
    protected int mRequestedItemsAmount;
    private final PartInstancePath.Backup mInstancePathBackup;

    /**
     * Captures the instance path that is current at construction time, so the info must be created
     * while that path is active.
     */
    public AbstractAlternativeBreakInfo(AbstractElement element, T formatter) {
        mElement = element;
        mFormatter = formatter;
        // remember the current instance path
        mInstancePathBackup = InstancePathOperator.getPartInstancePathBackup();
    }

    /** Package-private constructor for an info without instance path backup (the given backup is ignored). */
    AbstractAlternativeBreakInfo(AbstractElement element, T formatter, PartInstancePath.Backup instancePathBackup) {
        // This constructor leaves the backup null, so equalsBreakData matches such an info only
        // against infos whose backup is also null.
        mElement = element;
        mFormatter = formatter;
        mInstancePathBackup = null;
    }

    /**
     * Sets whether an alternative break operation is active.
     * @param active if an alternative break operation is active.
     */
    @Override
    public void setActive(boolean active) {
        mIsActive = active;
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public AbstractElement getElement() {
        return mElement;
    }

    @Override
    public boolean equalsBreakData(AlternativeBreakInfo value) {
        if (value == null) {
            return false;
        }
        // Infos of different classes never match, even for the same element.
        if (getClass() != value.getClass()) {
            return false;
        }
        // An info without an element never matches anything, not even itself. This covers the
        // empty placeholder.
        if (mElement == null) {
            return false;
        }
        if (getElementGeneratedId()!=value.getElementGeneratedId()) {
            return false;
        }
        PartInstancePath.Backup otherBreakInstancePath = value.getBreakInstancePath();
        // Two missing backups count as equal; one missing and one present do not.
        if (mInstancePathBackup == null) {
            if (otherBreakInstancePath != null) {
                return false;
            }
        } else if (!mInstancePathBackup.equals(otherBreakInstancePath)) {
            return false;
        }
        return true;
    }

    @Override
    public long getElementGeneratedId() {
        // Long.MIN_VALUE marks a missing element.
        return mElement == null ? Long.MIN_VALUE : mElement.getGeneratedId();
    }

    @Override
    public PartInstancePath.Backup getBreakInstancePath() {
        return mInstancePathBackup;
    }

    @Override
    public void clearContent() {

        // setup instance path operator if needed
        InstancePathOperator pathOperator = null;
        if (mInstancePathBackup!=null) {
            pathOperator = new InstancePathOperator(getFormatter().getCurrentInstancePath(), mInstancePathBackup);
            pathOperator.useNewInstancePath();
        }

        // clear the content and revert instance path
        try {
            // Only a valid view is removed, but the post-removal update runs in every case.
            if (mFormatter.isValidView()) {
                mFormatter.removeFormattedViewAndBorderBox();
            }
            postRemovalFormatterUpdate();
        }
        finally {
            // revert the instance path if needed
            if (pathOperator!=null) {
                // Runs in finally, so the original path is restored even if the removal throws.
                pathOperator.useOriginalInstancePath();
            }
        }
    }

    /**
     * Actually removing the content size of the associated formatter.
     */
    protected void decrementFormatterContentSize(int sizeForDecrementation) {
        // The parent's flushed state decides whether the active formatter's size is updated as
        // well.
        boolean isUpdateActiveFormatter = mFormatter.getParentFormatter().isContentSizeFlushed();
        mFormatter.extendedContentSizeDecrementation(sizeForDecrementation, isUpdateActiveFormatter);
    }

    /**
     * Updates the associated formatter after its content was removed.
     */
    protected void postRemovalFormatterUpdate() {
        // The whole size increment is taken back only when the view ended up empty.
        if (mFormatter.isEmptyView()) {
            decrementFormatterContentSize(mFormatter.getTotalSizeIncrement());
        }
        if (!mIsSameContainerTarget) {
            mFormatter.getParentFormatter().removeEmptyBoxIfNeeded();
        }
    }

    /** Update formatter view to new content dimensions. */
    protected void updateFormatterViewBasedOnBoxContentSize() {
        mFormatter.updateViewDimensionProperties(true, true);
    }

    /**
     * Whether this info restricts a break before it.
     *
     * @return true if this info has to be kept with its predecessor.
     */
    protected boolean hasBreakRestriction() {
        return isKeepWithPrevious();
    }

    public void setIsSameContainerTarget(boolean sameContainerTarget) {
        this.mIsSameContainerTarget = sameContainerTarget;
    }

    @Override
    public void setRequestedItemsAmount(int amount) {
        this.mRequestedItemsAmount = amount;
    }

    @Override
    public boolean checkWillKeepTogether() {
        // By default a single element counts as kept together; containers override this.
        return true;
    }

    @Override
    public int getContentSize() {
        // Zero when no formatter is attached, as for the empty placeholder.
        return mFormatter == null ? 0 : mFormatter.getContentSize();
    }

    protected DelayedAction wrap(DelayedAction action) {
        // Wrapping attaches this info's instance path backup to the action.
        return AbstractPartialFormatter.wrap(action, mInstancePathBackup);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClass().getSimpleName());
        result.append("(mActive=");
        result.append(mIsActive);
        result.append(", mElement=");
        result.append(mElement);
        result.append(")");
        return result.toString();
    }

    @Override
    public T getFormatter() {
        return mFormatter;
    }

}
