/*
 * Stand-in for the document provider of JSDT UI's script editor (org.eclipse.wst.jsdt.ui, which
 * no registry serves): a text file document provider that gives the script working copy of an
 * input, and the annotation type for the problems that parsing a script reports.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.core.compiler.IProblem;

public class CompilationUnitDocumentProvider extends TextFileDocumentProvider
{
    /**
     * A problem of a script: an error ("org.eclipse.wst.jsdt.ui.error") or a warning
     * ("org.eclipse.wst.jsdt.ui.warning") with the problem's message.
     */
    public static class ProblemAnnotation extends Annotation
    {
        public static final String ERROR_ANNOTATION_TYPE = "org.eclipse.wst.jsdt.ui.error"; //$NON-NLS-1$
        public static final String WARNING_ANNOTATION_TYPE = "org.eclipse.wst.jsdt.ui.warning"; //$NON-NLS-1$

        public ProblemAnnotation(IProblem problem)
        {
            super(problem.isError() ? ERROR_ANNOTATION_TYPE : WARNING_ANNOTATION_TYPE, false, problem.getMessage());
        }
    }

    /**
     * @return the script working copy that the working copy manager holds for the input, or null
     */
    public IJavaScriptUnit getWorkingCopy(Object element)
    {
        return element instanceof IEditorInput
                ? JavaScriptPlugin.getDefault().getWorkingCopyManager().getWorkingCopy((IEditorInput) element, false)
                : null;
    }
}
