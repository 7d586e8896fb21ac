/*
 * Checks the commands of a plain-model file and keeps its invalid-command markers in step with the
 * problems found. A caller calls compile(file) first, which resets the state, then parseCommand
 * for each command line, then finish. A MODEL line is parsed with CompilationHandler, which
 * switches checking on only for the PLAIN model type. While checking is on, each command that
 * PlainModelValidation rejects is recorded as a Problem. finish replaces the file's markers only
 * when they no longer match the recorded problems.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.nature.MTextModelCompilerExtension;
import de.dorrevia.mtext.workbench.plainmodel.Messages;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelValidation;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelValidationResult.Problem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class PlainModelCompilerExtension implements MTextModelCompilerExtension
{
    /**
     * Syntax handler used only to parse the MODEL line; its one effect is to set the outer
     * instance's mPlainModel flag.
     */
    private class CompilationHandler extends AbstractMTextDocumentSyntaxHandler
    {
        /**
         * Returns the line unchanged, so no variables are substituted before the model command is
         * read.
         */
        public String resolveVariables(MTextCommand command, String line)
            throws MTextFormatException
        {
            return line;
        }

        public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType,
            String title, boolean staticModel)
        {
            // Any model type other than PLAIN turns checking off again, so when there are several
            // MODEL lines the last one decides.
            mPlainModel = MTextModelType.PLAIN.equals(modelType);
        }

        /**
         * Returns null instead of an exception object for commands the handler does not implement.
         */
        public NotImplementedException notImplemented(MTextCommand command, String method)
        {
            return null;
        }
    }

    /**
     * Null until compile is called; while it is null, updateErrorMarkers does nothing.
     */
    private IFile mFile;
    private boolean mPlainModel;
    /**
     * Problems in the order their commands were parsed; compareMarkers relies on this order.
     */
    private List<Problem> mResult;

    public PlainModelCompilerExtension()
    {
    }

    /**
     * Must be called for each file before parseCommand and finish, so that flags and problems from
     * the previous file are not carried over.
     */
    public void compile(IFile file)
    {
        mFile = file;
        mPlainModel = false;
        mResult = new ArrayList<Problem>();
    }

    public void parseCommand(MTextCommand command, int lineNumber, int lineOffset, String line)
    {
        // Only a MODEL command sets mPlainModel. compile() clears it for each file, so commands
        // that come before the MODEL line are not checked.
        if (MTextCommand.MODEL.equals(command))
        {
            // A new parser and handler are built for each MODEL command; the handler writes into
            // this instance's fields.
            MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(new CompilationHandler());
            parser.parseCommand(command, line);
        }
        else if (mPlainModel && !PlainModelValidation.isValidCommand(command))
        {
            // The problem spans the whole line text: a command at offset 120 on a 15-character
            // line covers 120 to 135.
            mResult.add(new Problem(lineNumber, lineOffset, lineOffset + line.length(), command,
                Messages.format("PlainModelValidation.INVALID_COMMAND", command.getValue())));
        }
    }

    /**
     * A marker update failure is logged and not rethrown.
     */
    public void finish()
    {
        try
        {
            updateErrorMarkers();
        }
        catch (CoreException ex)
        {
            CommonPlugin.logError(getClass(), "Error updating markers.", ex);
        }
    }

    /**
     * Compares by position: the counts must be equal and each problem must match the marker at the
     * same index. The same problems in a different order count as a change.
     */
    private boolean compareMarkers(IMarker[] markers)
    {
        if (markers.length != mResult.size())
        {
            return false;
        }
        for (int i = 0; i < markers.length; i++)
        {
            if (!mResult.get(i).compare(markers[i], false))
            {
                return false;
            }
        }
        return true;
    }

    private void updateErrorMarkers() throws CoreException
    {
        if (mFile != null)
        {
            // Finds markers of this type and its subtypes on the file at any depth.
            final IMarker[] markers = mFile.findMarkers("de.dorrevia.mtext.workbench.plainmodel.invalidCommandMarker", true,
                IResource.DEPTH_INFINITE);

            // When the markers already match the problems, the workspace is left untouched.
            if (!compareMarkers(markers))
            {
                // Deleting and recreating the markers run as one workspace operation, so listeners
                // see a single batched change rather than one change per marker.
                final IWorkspaceRunnable workspaceRunnable = new IWorkspaceRunnable()
                {
                    public void run(IProgressMonitor monitor) throws CoreException
                    {
                        // All old markers are removed first, so an empty problem list clears every
                        // stale marker.
                        mFile.deleteMarkers("de.dorrevia.mtext.workbench.plainmodel.invalidCommandMarker", true,
                            IResource.DEPTH_INFINITE);

                        for (int i = 0; i < mResult.size(); i++)
                        {
                            Problem error = mResult.get(i);
                            error.createErrorMarker(mFile, "de.dorrevia.mtext.workbench.plainmodel.invalidCommandMarker");
                        }
                    }
                };

                ResourcesPlugin.getWorkspace().run(workspaceRunnable, new NullProgressMonitor());
            }
        }
    }
}
