/*
 * Marks an editor that callers can ask to refresh itself.
 */
package de.dorrevia.mtext.workbench.common.editor;

public interface IRefreshableEditor
{
    void refresh();
}
