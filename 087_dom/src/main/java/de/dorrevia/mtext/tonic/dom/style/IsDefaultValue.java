package de.dorrevia.mtext.tonic.dom.style;

/**
 * Marker interface indicating the content is a default value. To check whether
 * you deal with such a default value, you may call
 * <br>
 * {@code boolean isDefaultValue = propertyOrBo instanceof IsDefaultValue;}
 */
public interface IsDefaultValue {
}
