/*
 * Factory method that produces a visual editor part.
 */
package de.dorrevia.mtext.workbench.common.editor;

public interface IVisualEditorFactory
{
    IVisualEditorPart createEditorPart();
}
