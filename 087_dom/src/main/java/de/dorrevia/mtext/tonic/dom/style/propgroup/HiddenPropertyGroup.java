/*
 * Getter whose Boolean type matches the value type of HiddenProperties.HIDDEN.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

public interface HiddenPropertyGroup extends PropertyGroup {
    Boolean getHidden();
}
