/*
 * Callback interface notified when a content designer editor is disposed.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

public interface IDisposeListener
{
    public void contentDesignerDisposed(ContentDesigner aEditor);
}
