/*
 * One preview document: its pages by index plus copy count, collation and default duplex mode.
 */
package de.dorrevia.mtext.editor.model;

public interface IPreviewDocument
{
    String getName();

    int getChildCount();

    IPreviewPage getPage(int index);

    int getCopies();

    boolean isCollateCopies();

    DuplexMode getDefaultDuplexMode();
}
