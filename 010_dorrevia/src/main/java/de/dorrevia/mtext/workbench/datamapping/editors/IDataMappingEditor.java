package de.dorrevia.mtext.workbench.datamapping.editors;

/**
 * Implemented by editors whose parts can flag unsaved changes.
 */
public interface IDataMappingEditor
{

    /**
     * This method marks itself as modified.
     */
    public void markDirty();

}
