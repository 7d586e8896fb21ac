package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

/**
 * Lock state of a part. ExtensionDefObject forwards both queries to its surrounding referenced
 * root when that root implements this.
 */
public interface ILockableAbstractPartObject
{
    /** returns <code>true</code> if this reference is locked */
    boolean isLocked();
    /**
     * Returns whether all elements belonging the parent part of this part
     * shall be displayed when locked.
     * 
     * @return whether all elements belonging the parent part of this part
     *         shall be displayed when locked.
     */
    boolean isLockingVisibilityOverride();
}
