/*
 * Stand-in for the script editor of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry serves):
 * a text editor over a script file with the script partitions, the script working copy of its
 * input and the script source viewer and its configuration, which subclasses create.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.ui.text.JavaScriptSourceViewerConfiguration;
import org.eclipse.wst.jsdt.ui.text.JavaScriptTextTools;

public class CompilationUnitEditor extends TextEditor
{
    /** The partitioning of a script document. */
    public static final String JAVA_PARTITIONING = "___java_partitioning"; //$NON-NLS-1$

    @Override
    protected void initializeEditor()
    {
        super.initializeEditor();
        setDocumentProvider(new CompilationUnitDocumentProvider());
        setSourceViewerConfiguration(createJavaSourceViewerConfiguration());
    }

    /**
     * @return the configuration of the script source viewer
     */
    protected JavaScriptSourceViewerConfiguration createJavaSourceViewerConfiguration()
    {
        JavaScriptTextTools textTools = JavaScriptPlugin.getDefault().getJavaTextTools();
        return new JavaScriptSourceViewerConfiguration(textTools.getColorManager(), getPreferenceStore(), this, JAVA_PARTITIONING);
    }

    @Override
    protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
    {
        fOverviewRuler = createOverviewRuler(getSharedColors());
        ISourceViewer viewer = createJavaSourceViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles,
                getPreferenceStore());
        getSourceViewerDecorationSupport(viewer);
        return viewer;
    }

    /**
     * @return the source viewer of the script
     */
    protected ISourceViewer createJavaSourceViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
            boolean isOverviewRulerVisible, int styles, IPreferenceStore store)
    {
        return new JavaSourceViewer(parent, verticalRuler, overviewRuler, isOverviewRulerVisible, styles, store);
    }

    /**
     * Shows the input, with the script partitions set up in its document and its script working
     * copy made.
     */
    @Override
    protected void doSetInput(IEditorInput input) throws CoreException
    {
        IEditorInput oldInput = getEditorInput();
        super.doSetInput(input);
        WorkingCopyManager workingCopyManager = JavaScriptPlugin.getDefault().getWorkingCopyManager();
        if (oldInput != null)
        {
            workingCopyManager.disconnect(oldInput);
        }
        if (input != null)
        {
            workingCopyManager.connect(input);
            IDocument document = getDocumentProvider().getDocument(input);
            if (document != null)
            {
                JavaScriptPlugin.getDefault().getJavaTextTools().setupJavaDocumentPartitioner(document, JAVA_PARTITIONING);
            }
        }
    }

    /**
     * @return the source viewer of the script
     */
    public final ISourceViewer getViewer()
    {
        return getSourceViewer();
    }

    @Override
    public void dispose()
    {
        IEditorInput input = getEditorInput();
        if (input != null)
        {
            JavaScriptPlugin.getDefault().getWorkingCopyManager().disconnect(input);
        }
        super.dispose();
    }
}
