/*
 * Formats an optional container with the column-aware container base and changes only its overflow
 * handling: content that does not fit vertically is treated as an error.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.view.ContainerView;

import java.util.Map;

/**
 * @see PartialFormatterContainer
 */
public class PartialFormatterOptionalContainer
		extends AbstractPartialFormatterColumnAwareContainer<OptionalContainer> {


	public PartialFormatterOptionalContainer(final TonicFormatter formatter, final AbstractPartialFormatter parentFormatter,
									 final OptionalContainer element, final DimensionsContainer dimensions,
									 Map userData, ContainerView viewGenerator) throws FormatterException {
		super(formatter, parentFormatter, element, dimensions, userData, viewGenerator);
	}

	/**
	 * Fixed to ERROR, whatever the element's own style says.
	 */
	protected VerticalOverflow getOverflowHandling() {
		return VerticalOverflow.ERROR;
	}
}
