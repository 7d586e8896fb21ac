/*
 * Holds the outcome of a plain model validation: the list of problems and a flag for a missing
 * MODEL declaration. PlainModelValidation builds it, and callers read it by index. Each Problem
 * adds a message to the position and command it keeps in CommandLineInfo. A Problem can create an
 * error-severity marker of a given type on a workspace file. It can also compare itself with an
 * existing marker by message and severity, and optionally by position.
 */
package de.dorrevia.mtext.workbench.plainmodel;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.CommandLineInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class PlainModelValidationResult
{

//--------------------------------------------------------------------------------------------------
// Instance fields
//--------------------------------------------------------------------------------------------------

    private final ArrayList<Problem> mProblems;
    private final boolean mModelTypeMissing;

//--------------------------------------------------------------------------------------------------
// Constructors
//--------------------------------------------------------------------------------------------------

    PlainModelValidationResult(ArrayList<Problem> problems, boolean modelTypeMissing)
    {
        // The list is stored without copying, so it is the same list that the validator's Checker
        // filled.
        mProblems = problems;
        mModelTypeMissing = modelTypeMissing;
    }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Public instance methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    public boolean isValid()
    {
        // Valid means the list is empty. When built by validate, a missing model always adds a
        // problem as well, so a true isModelTypeMissing implies a false isValid.
        if (mProblems.size() == 0)
            return true;
        return false;
    }

    public boolean isModelTypeMissing()
    {
        return mModelTypeMissing;
    }

    public int getProblemCount()
    {
        return mProblems.size();
    }

    public Problem getProblem(int index)
    {
        // index must lie in 0 to getProblemCount() - 1, or ArrayList throws
        // IndexOutOfBoundsException.
        return (Problem) mProblems.get(index);
    }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Inner classes
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    public static class Problem extends CommandLineInfo
    {

//--------------------------------------------------------------------------------------------------
// Instance fields
//--------------------------------------------------------------------------------------------------

        private final String mMessage;

//--------------------------------------------------------------------------------------------------
// Constructors
//--------------------------------------------------------------------------------------------------

        public Problem(int lineNumber, int startOffset, int endOffset, MTextCommand command, String message)
        {
            // The line number and offsets are the reader position at the moment the validator
            // recorded the problem.
            super(lineNumber, startOffset, endOffset, command, false);
            mMessage = message;
        }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Public instance methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

        public String getMessage()
        {
            return mMessage;
        }

        /**
         * Fills an attribute map first, then creates a marker of the given type on the file and
         * applies all attributes in one call. A CoreException is logged through CommonPlugin and
         * not rethrown, so the caller gets no sign of whether the marker exists.
         */
        public void createErrorMarker(IFile file, String markerId)
        {
            Map attributes = new HashMap();
            MarkerUtilities.setMessage(attributes, mMessage);
            MarkerUtilities.setCharStart(attributes, getStartOffset());
            MarkerUtilities.setCharEnd(attributes, getEndOffset());
            MarkerUtilities.setLineNumber(attributes, getLineNumber());
            // The severity is fixed at error, and compare relies on this when it matches markers.
            attributes.put(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);

            try
            {
                IMarker marker = file.createMarker(markerId);
                marker.setAttributes(attributes);
            }
            catch (CoreException ex)
            {
                CommonPlugin.logError(getClass(), ex.getMessage(), ex);
            }
        }

        /**
         * Compares this problem with the error marker
         */
        public boolean compare(IMarker marker, boolean exact)
        {
            // With exact false, only the message and severity are compared, so a problem that
            // moved to another line still matches its old marker.
            if (exact)
            {
                int lineNumber = MarkerUtilities.getLineNumber(marker);
                if (lineNumber != getLineNumber())
                    return false;
                int startPosition = MarkerUtilities.getCharStart(marker);
                if (startPosition != getStartOffset())
                    return false;
                int endPosition = MarkerUtilities.getCharEnd(marker);
                if (endPosition != getEndOffset())
                    return false;
            }

            String message = MarkerUtilities.getMessage(marker);
            // A marker without a message attribute returns null here and so does not match.
            if (!mMessage.equals(message))
                return false;
            int severity = MarkerUtilities.getSeverity(marker);
            // A marker with any other severity never matches, even when its text and position are
            // identical.
            if (IMarker.SEVERITY_ERROR != severity)
                return false;
            return true;
        }

    }

}
