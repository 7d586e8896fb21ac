/*
 * Lays out an OptionalContainer with all the column-aware container behaviour it inherits. The
 * only change is that any vertical overflow is reported as an error instead of being handled.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.view.ContainerView;

import java.util.Map;

/**
 * A partial formatter for OptionalContainer
 */
public class PartialFormatterOptionalContainer extends AbstractPartialFormatterColumnAwareContainer<OptionalContainer> {
    /**
     * All arguments are passed unchanged to the column-aware base formatter, which does the
     * layout.
     */
    public PartialFormatterOptionalContainer(TonicFormatter formatter, AbstractPartialFormatter parentPartialFormatter,
                 OptionalContainer model, DimensionsContainer dimensions, Map reader, ContainerView view)
                 throws FormatterException {
        super(formatter, parentPartialFormatter, model, dimensions, reader, view);
    }

    @Override
    protected VerticalOverflow getOverflowHandling() {
        // Any overflow in vertical direction is always treated as an error for an OptionalContainer.
        return VerticalOverflow.ERROR;
    }
}
