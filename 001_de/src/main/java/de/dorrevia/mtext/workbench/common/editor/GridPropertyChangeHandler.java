/*
 * Exposes grid visibility, separate X and Y grid sizes, and a grid-settings string that
 * implementers read and write as one value.
 */
package de.dorrevia.mtext.workbench.common.editor;

public interface GridPropertyChangeHandler
{
    public boolean isGridVisible();

    public void setGridVisible(boolean visible);

    public int getGridSizeX();

    public void setGridSizeX(int gridSizeX);

    public int getGridSizeY();

    public void setGridSizeY(int gridSizeY);

    public void setGridSettings(String gridSettings);

    public String getGridSettings();
}
