/*
 * One preview page: its offset range, orientation, feeder name, output control, duplex mode and
 * page side.
 */
package de.dorrevia.mtext.editor.model;

public interface IPreviewPage
{
    boolean isLandscape();

    int getStartOffset();

    int getEndOffset();

    String getFeederName();

    OutputControl getOutputControl();

    DuplexMode getDuplexMode();

    PageSide getPageSide();
}
