/*
 * Keeps marker line numbers relative to their own script while the editor document changes. For
 * each update it maps the marker's current offset to a document line and subtracts the start line
 * of the marker's script, which the editor resolves by script path. Under the IMarkerUpdater
 * contract, a false return means the marker should be deleted.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerScriptsEditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.IMarkerUpdater;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * A simple marker updater for maintaining the consistency of line numbers. This updater subtracts the start line of
 * the script a marker belongs to from the marker's line in the document.
 */

public class TonicBasicMarkerUpdater implements IMarkerUpdater
{

    /** Marker attributes to update */
    private static final String[] ATTRIBUTES = new String[] { IMarker.CHAR_START, IMarker.CHAR_END,
            IMarker.LINE_NUMBER, };

    private ContentDesignerScriptsEditor mContentDesignerScriptsEditor;

    public TonicBasicMarkerUpdater(ContentDesignerScriptsEditor contentDesignerScriptsEditor)
    {
        this.mContentDesignerScriptsEditor = contentDesignerScriptsEditor;
    }

    /*
     * @see org.eclipse.ui.texteditor.IMarkerUpdater#getAttribute()
     */
    public String[] getAttribute()
    {
        return ATTRIBUTES;
    }

    /*
     * @see org.eclipse.ui.texteditor.IMarkerUpdater#getMarkerType()
     */
    public String getMarkerType()
    {
        // Null makes this updater apply to every marker type.
        return null;
    }

    /*
     * @see org.eclipse.ui.texteditor.IMarkerUpdater#updateMarker(org.eclipse.core.resources.IMarker,
     * org.eclipse.jface.text.IDocument, org.eclipse.jface.text.Position)
     */
    public boolean updateMarker(IMarker marker, IDocument document, Position position)
    {
        // With no tracked position, the marker is kept unchanged.
        if (position == null)
            return true;
        if (position.isDeleted())
            return false;

        int lineNumber = MarkerUtilities.getLineNumber(marker);

        // A marker without a line number returns false and so is deleted.
        if (lineNumber != -1) // 1-based
        {

            try
            {
                String scriptName = TonicSourceLookupParticipant.getScriptPath(marker);
                int scriptStartLineOffset = mContentDesignerScriptsEditor.getScriptLineOffset(scriptName);
                // A script that the editor cannot locate deletes the marker.
                if (scriptStartLineOffset == -1)
                    return false;

                MarkerUtilities.setLineNumber(marker, document.getLineOfOffset(position.getOffset())
                        - scriptStartLineOffset);

            }
            catch (BadLocationException e)
            {
                // An offset outside the document, or a marker attribute that cannot be read,
                // deletes the marker.
                return false;
            }
            catch (CoreException e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        return true;
    }

}
