/*
 * Supplies one untyped parameter that is used when content is created.
 */
package de.dorrevia.mtext.workbench.common.editor;

public interface ILoadingSourceContentEditorInputConfiguration
{
    Object getCreateContentParameter();
}
