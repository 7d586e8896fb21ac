/*
 * Formats a static container with the column-aware container logic, marking its view as a repeated
 * container. Vertical overflow is narrowed to TRUNCATE or ERROR, and paragraphs may only be
 * truncated while the container itself is not truncating.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.Map;

public class PartialFormatterStaticContainer extends AbstractPartialFormatterColumnAwareContainer<StaticContainer> {

	public PartialFormatterStaticContainer(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, StaticContainer container,
			DimensionsContainer dimensions, Map userData, ContainerView containerView) throws FormatterException {
		super(formatter, parentFormatter, container, dimensions, userData, containerView);
		ViewPropertiesHandler.setRepeatedContainer(containerView);
	}

	@Override
	protected VerticalOverflow getOverflowHandling() {
		// Any configured overflow other than TRUNCATE is reported as ERROR, so no other overflow
		// mode reaches the shared container logic.
		return (getVerticalOverflow() ==  VerticalOverflow.TRUNCATE ? VerticalOverflow.TRUNCATE : VerticalOverflow.ERROR);
	}

	@Override
	protected boolean canTruncateParagraphs() {
		// While the inherited container-truncation flag is set, truncation is left to the
		// container, not to single paragraphs.
		if (mContainerTruncating) {
			return false;
		}
		return true;
	}


	
}
