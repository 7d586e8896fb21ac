/*
 * Contract for turning a DocumentView into an AbstractEditor, either fully or only for given
 * modified views, plus pending and read-only switches.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.format.partial.ModifiedViews;
import de.dorrevia.mtext.tonic.view.DocumentView;

public interface ContentRenderer
{

    AbstractEditor render(DocumentView documentView);

    AbstractEditor renderPartially(DocumentView documentView, ModifiedViews modifiedViews);

    void setPending(boolean pending);

    boolean isPending();

    void setReadOnly(boolean readOnly);

    void handleNullDocumentView();

}
