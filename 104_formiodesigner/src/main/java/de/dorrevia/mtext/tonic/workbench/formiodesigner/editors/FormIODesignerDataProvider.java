package de.dorrevia.mtext.tonic.workbench.formiodesigner.editors;

/**
 * Interface definition to gain access to the open source editor and open workbench.
 * This is used by the design page to get the data of the source editor, to update it
 * and to make some actions on the Eclipse workbench (saving or closing editors)
 * Implementation see {@link FormIODesigner}
 */
public interface FormIODesignerDataProvider
{
    /**
     * Change the data in the source document
     * @param data The new source document content
     */
    void changeData(String data);
    
    /**
     * Get the current source document content
     * @return the source content
     */
    String getData();
    
    /**
     * Save the associated source editor
     */
    void doSave();
    
    /**
     * Save all open workbench editors
     */
    void doSaveAll();
    
    /**
     * Close the associated editor
     */
    void doClose();
    
    /**
     * Close all editors on the workbench
     */
    void doCloseAll();
}
