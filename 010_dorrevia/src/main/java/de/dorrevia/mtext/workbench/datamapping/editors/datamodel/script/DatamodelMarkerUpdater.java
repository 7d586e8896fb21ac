package de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.IMarkerUpdater;

/**
 * Updates a marker of the edited data model (a breakpoint in a node's script) from the position of
 * its annotation in the script editor: the line number is the one-based line within the script.
 */
public class DatamodelMarkerUpdater implements IMarkerUpdater
{
    private static final String[] ATTRIBUTES = { IMarker.LINE_NUMBER };

    /** The script file whose document the positions refer to. */
    private final IFile mScriptFile;

    public DatamodelMarkerUpdater(IFile scriptFile)
    {
        mScriptFile = scriptFile;
    }

    public String getMarkerType()
    {
        // All marker types
        return null;
    }

    public String[] getAttribute()
    {
        return ATTRIBUTES;
    }

    /**
     * @return false when the position was deleted or lies outside the script, so the marker goes
     */
    public boolean updateMarker(IMarker marker, IDocument document, Position position)
    {
        if (position == null || position.isDeleted() || document == null || mScriptFile == null || !mScriptFile.exists())
        {
            return false;
        }
        try
        {
            int line = document.getLineOfOffset(position.getOffset());
            if (marker.getAttribute(IMarker.LINE_NUMBER, -1) != line + 1)
            {
                marker.setAttribute(IMarker.LINE_NUMBER, line + 1);
            }
            return true;
        }
        catch (BadLocationException e)
        {
            return false;
        }
        catch (org.eclipse.core.runtime.CoreException e)
        {
            return false;
        }
    }
}
