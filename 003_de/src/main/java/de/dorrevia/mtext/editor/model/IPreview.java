/*
 * Read-only access to a formatted preview: page and document counts, documents by index, collected
 * formatting errors, text search and the view and renderer that display it.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.view.IPreviewView;
import de.dorrevia.mtext.render.IPreviewRenderer;
import de.dorrevia.mtext.resource.FolderName;

import java.util.List;

public interface IPreview
{
    int getPageCount();

    List<MTextFormatException> getErrors();

    int getEndOffset();

    Point findString(String text, SearchOptions options);

    int getDocumentCount();

    IPreviewDocument getDocument(int i);

    IPreviewView createPreviewView();

    FolderName getOriginalProject();

    IPreviewRenderer getPreviewRenderer();
}
