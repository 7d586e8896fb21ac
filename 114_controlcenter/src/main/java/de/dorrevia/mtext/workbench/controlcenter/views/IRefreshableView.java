package de.dorrevia.mtext.workbench.controlcenter.views;

/**
 * Provides a generic interface for a view-part which can be refreshed.
 *
 */
public interface IRefreshableView
{

    /**
     * Refreshes the underlying elements which are displayed in the view.
     */
    public void refreshView();

}
