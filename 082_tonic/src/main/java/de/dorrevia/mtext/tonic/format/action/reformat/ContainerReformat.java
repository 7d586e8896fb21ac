package de.dorrevia.mtext.tonic.format.action.reformat;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatterColumnAwareContainer;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Reformatting info for containing elements.
 *
 */
public class ContainerReformat extends ElementReformat<AbstractContentElementPartialFormatter> {

    // nested reformat info which aren't yet reformatted
    private Stack<ElementReformat> mInnerReformatInfo;

    /**
     * If set this container was successfully formatted and only children should be reformatted.
     */
    private boolean mContainerFinished;

    /**
     * This is set after the first full perform, so the same instance never pushes its actions
     * twice.
     */
    private boolean mConsumed;

    public ContainerReformat(AbstractElement element, AbstractContentElementPartialFormatter formatter,
                             PartInstancePath.Backup instancePathBackup,
                             Stack<ElementReformat> innerReformatInfo, boolean containerFinished) {
        super(element, formatter, instancePathBackup);
        mInnerReformatInfo = innerReformatInfo;
        mContainerFinished = containerFinished;
    }

    @Override
    public void perform(Stack<DelayedAction> actions, BreakContainerOptions breakOptions) {
        if (mConsumed) {
            return;
        }

        // With no inner reformat info and an unfinished container, nothing is reformatted. Only
        // column reformatting after a manual page break needs a START action.
        if (mInnerReformatInfo.isEmpty() && !mContainerFinished) {
            if (breakOptions.isColumnReformatting() && breakOptions.isManualPageBreak()) {
                // without inner actions we need special actions to capture/apply style settings like space-before/after
                actions.push(mFormatter.wrap(new SimpleDelayedAction(getElement(), getStartProperties(), SimpleDelayedAction.VisitType.START)));
            }
            return;
        }

        // END is pushed before the inner actions and START is pushed last. START therefore lies on
        // top of the stack, followed by the inner actions, with END below them.
        if (mContainerFinished || (breakOptions.isColumnReformatting() && !breakOptions.isManualPageBreak())) {
            // nested container are already reformatted only the steering container instructions are present - e.g. for space-after setting
            // in case of manual page break the closing container action at the top of the stack add no additional space
            actions.push(mFormatter.wrap(new SimpleDelayedAction(getElement(), null, SimpleDelayedAction.VisitType.END)));
        }
        // The stack may be shared with other reformat infos through createBasedOn, so popping here
        // empties it for them too.
        while (!mInnerReformatInfo.isEmpty()) {
            ElementReformat reformatInfo = mInnerReformatInfo.pop();
            reformatInfo.perform(actions, breakOptions);
        }
        mContainerFinished = false;
        mConsumed = true;

        if (mFormatter instanceof AbstractPartialFormatterColumnAwareContainer) {
            ((AbstractPartialFormatterColumnAwareContainer) mFormatter).includeNumberingActionsIfAvailable(actions);
        }

        // START is pushed after the numbering actions, so it sits on top of them.
        actions.push(mFormatter.wrap(new SimpleDelayedAction(getElement(), getStartProperties(), SimpleDelayedAction.VisitType.START)));
    }

    /**
     * This implementation handles style update at last column of a document or section.
     * We shouldn't apply last space-after setting in this case.
     * <p/>
     * Reformat actions are not replayed only start action creation code matters!
     *
     * @return named element properties map
     */
    protected Map getStartProperties() {
        // A missing BROKEN_ELEMENT property counts as false.
        Boolean brokenElement = Utils.booleanValue((Boolean) mFormatter.getProperty(FormattingProcessProperties.BROKEN_ELEMENT), false);
        Map result = new HashMap();
        // The map holds one entry, keyed by this formatter's name, with only the BROKEN_ELEMENT
        // flag.
        result.put(mFormatter.getName(), PropertyValues.singletonPropertyValues(FormattingProcessProperties.BROKEN_ELEMENT, brokenElement));
        return result;
    }

    /**
     * Includes the inner actions of pattern reformat info and destinct by itself.
     *
     * @param reformatInfo pattern reformat info which is used as base
     * @return filtered reformat info
     */
    @Override
    public ElementReformat createBasedOn(ElementReformat reformatInfo) {
        if (reformatInfo instanceof ContainerReformat) {
            ContainerReformat refPattern = (ContainerReformat) reformatInfo;
            Stack<ElementReformat> patternInner = ((ContainerReformat) reformatInfo).mInnerReformatInfo;
            // The pattern's stack is adopted by reference, not copied, so both infos share it.
            if (mInnerReformatInfo.isEmpty()) {
                mInnerReformatInfo = ((ContainerReformat) reformatInfo).mInnerReformatInfo;
            } else if (mInnerReformatInfo != patternInner) {
                int initialSize = mInnerReformatInfo.size();
                for (ElementReformat e : patternInner) {
                    // Matching uses equals, meaning element and path backup, and only looks among
                    // the original entries. Once initialSize is -1, the start index is negative
                    // and nothing matches, so every later pattern entry is appended.
                    int index = initialSize == 0 ? -1 : mInnerReformatInfo.lastIndexOf(e, initialSize - 1);
                    if (index > -1) {
                        ElementReformat current = mInnerReformatInfo.remove(index);
                        // The matched entry is replaced in place by a version merged with the
                        // pattern entry, so its position is kept.
                        mInnerReformatInfo.add(index, current.createBasedOn(e));
                        if (index == initialSize - 1) {
                            initialSize = -1;
                        }
                    } else {
                        mInnerReformatInfo.push(e);
                        initialSize = -1;
                    }
                }
            }
            // The new info takes the element, formatter and finished flag from the pattern, but
            // keeps this path backup and the merged inner stack.
            ContainerReformat newItem = new ContainerReformat((AbstractContainer) refPattern.getElement(),
                    refPattern.getFormatter(), mInstancePathBackup,
                    mInnerReformatInfo, refPattern.mContainerFinished);
            return newItem;
        } else {
            return super.createBasedOn(reformatInfo);
        }
    }
}
