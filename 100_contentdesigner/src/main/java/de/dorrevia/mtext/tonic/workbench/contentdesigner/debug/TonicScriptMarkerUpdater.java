package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerScriptsEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ScriptRelativePositionInfo;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.IMarkerUpdater;

/**
 * Keeps the script a marker of the scripts editor's javascript file belongs to: the script path
 * attribute is set to the script whose body holds the marker's position now. A marker that lies on
 * a script header or above the first script is deleted; markers of other resources are left as
 * they are.
 */
public class TonicScriptMarkerUpdater implements IMarkerUpdater
{
    /** The debugger's script path attribute, read by {@link TonicSourceLookupParticipant#getScriptPath(Object)}. */
    private static final String SCRIPT_PATH_ATTRIBUTE = "org.eclipse.wst.jsdt.debug.core.script_path"; //$NON-NLS-1$

    private static final String[] ATTRIBUTES = new String[] { SCRIPT_PATH_ATTRIBUTE };

    private final IFile mJavascriptFile;

    private final ContentDesignerScriptsEditor mContentDesignerScriptsEditor;

    public TonicScriptMarkerUpdater(IFile javascriptFile, ContentDesignerScriptsEditor contentDesignerScriptsEditor)
    {
        mJavascriptFile = javascriptFile;
        mContentDesignerScriptsEditor = contentDesignerScriptsEditor;
    }

    public String[] getAttribute()
    {
        return ATTRIBUTES;
    }

    public String getMarkerType()
    {
        // Null marker type means the updater applies to markers of every type.
        return null;
    }

    public boolean updateMarker(IMarker marker, IDocument document, Position position)
    {
        if (position == null)
            return true;
        if (position.isDeleted())
            return false;
        if (mJavascriptFile != null && !mJavascriptFile.equals(marker.getResource()))
            return true;

        try
        {
            ScriptRelativePositionInfo info = mContentDesignerScriptsEditor
                    .getScriptIdFromLine(document.getLineOfOffset(position.getOffset()));
            // -1 is the header line itself.
            if (info.getRelativeLineNumber() < 0)
                return false;
            String scriptPath = info.getScriptPath();
            if (!scriptPath.equals(marker.getAttribute(SCRIPT_PATH_ATTRIBUTE, null)))
                marker.setAttribute(SCRIPT_PATH_ATTRIBUTE, scriptPath);
            return true;
        }
        catch (BadLocationException e)
        {
            return false;
        }
        catch (ContentDesignerScriptsEditor.NoScriptIdFound e)
        {
            return false;
        }
        catch (CoreException e)
        {
            return false;
        }
    }
}
