/*
 * Extends the resource string editor helper with one argument-free notification method.
 */
package de.dorrevia.mtext.workbench.common.property;

public interface IResourceBundleStringEditorHelper2 extends IResourceBundleStringEditorHelper {

    void editorValueApplied();
}
