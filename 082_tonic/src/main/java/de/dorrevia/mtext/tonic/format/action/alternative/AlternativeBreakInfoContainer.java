package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;

/**
 * Alternative break info for containers.
 * Only differs from its parent in respecting keep-with-previous restrictions of the inner elements.
 */
public class AlternativeBreakInfoContainer extends AbstractAlternativeBreakInfoContainer {

    public AlternativeBreakInfoContainer(AbstractContainer container, boolean keepTogether,
                                         boolean keepWithPrevious, AbstractContentElementPartialFormatter formatter) {
        super(container, keepTogether, keepWithPrevious, formatter);
    }

    @Override
    protected int getInnerElementsAmount() {
        int containerElementsAmount = super.getInnerElementsAmount();
        // for the outer container, we need to take keep with previous restrictions into account:
        // even if containers are segmentable themselves, we need to respect keep-with-previous here

        // start at the end of the elements, end at index 1 (as the index 0 does not have a previous element anyway)
        for (int i = containerElementsAmount - 1; i >= 1; --i) {
            // Example: with 5 inner infos, where index 4 keeps with previous and index 3 does not,
            // the result is 5 - 3 = 2.
            AlternativeBreakInfo rebreakInfo = getAlternativeElementAt(i);
            if (!rebreakInfo.isKeepWithPrevious()) {
                // we still have an element which we can break off
                return containerElementsAmount - i;
            }
        }
        // There is no break point at indexes 1 and up, so all inner elements are formatted again.
        return containerElementsAmount;
    }
}
