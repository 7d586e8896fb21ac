/*
 * Holds an IModelSourceIndexer and an opaque handle object in final fields set once, so both
 * travel together as one value.
 */
package de.dorrevia.mtext.workbench.common;

public class SourceIndexHandle {

    private final IModelSourceIndexer mIndexer;
    private final Object mHandle;

    public SourceIndexHandle(IModelSourceIndexer aIndexer, Object aHandle) {
        this.mIndexer = aIndexer;
        this.mHandle = aHandle;
    }

    public IModelSourceIndexer getIndexer() {
        return this.mIndexer;
    }
    public Object getHandle() {
        return this.mHandle;
    }

}
