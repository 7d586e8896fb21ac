package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.view.ContainerView;

import java.util.Map;

public abstract class AbstractPartialFormatterColumnAwareContainer<E extends AbstractContainer>
        extends AbstractPartialFormatterContainer<E, ContainerView, AbstractPartialFormatter> {

    public AbstractPartialFormatterColumnAwareContainer(TonicFormatter formatter, AbstractPartialFormatter parentFormatter,
            E element, DimensionsContainer dimensions, Map userData, ContainerView view) throws FormatterException {
        super(formatter, parentFormatter, element, view, dimensions, userData);
    }
}
