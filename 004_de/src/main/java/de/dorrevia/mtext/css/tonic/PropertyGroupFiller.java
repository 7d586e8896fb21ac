/*
 * Converts one kind of property group into CSS declarations and adapts raw property values into
 * that group type.
 */
package de.dorrevia.mtext.css.tonic;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

public interface PropertyGroupFiller<T extends PropertyGroup> {

    Class<T> getTarget();

    void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder, T propertyGroup);

    T adapt(PropertyValues properties);

}
