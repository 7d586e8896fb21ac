package de.dorrevia.mtext.workbench.common.property;

/**
 * Interface, damit der PropertyDescriptor gefragt wird, ob er read-only ist
 */
public interface IReadOnlyPropertyDescriptor {

    /**
     * Asked by the property view to decide whether the value may be edited.
     */
    boolean isReadOnly();

    void setReadOnly(boolean readOnly);
}
