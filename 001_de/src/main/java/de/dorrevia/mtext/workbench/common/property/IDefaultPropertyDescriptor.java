package de.dorrevia.mtext.workbench.common.property;

/**
 *
 * Interface, damit eine Property Beschreibung die Möglichkeit erhält Kategorielabel mit einem 'Standard' Label zu versehen
 *
 */
public interface IDefaultPropertyDescriptor {

    /**
     * Returning true lets the category label of this descriptor be marked as the standard one.
     */
    boolean isDefault();
}
