/*
 * Stand-in for the document provider of JSDT UI's script editor (org.eclipse.wst.jsdt.ui, which
 * no registry serves): a text file document provider, and the annotation type for the problems
 * that parsing a script reports.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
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
}
