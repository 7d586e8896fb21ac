package de.dorrevia.mtext.workbench.common.property;

/**
 * Interface, damit ein Listener erfahren kann, dass ein Property Element kurz vor der Änderung steht
 */
public interface IPropertyChangingListener {

    /**
     * Called just before the property element changes, so listeners still see the old state.
     */
    void propertyChanging();
}
