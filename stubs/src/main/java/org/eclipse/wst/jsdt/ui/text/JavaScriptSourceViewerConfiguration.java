/*
 * Stand-in for the source viewer configuration of JSDT UI's script editor (org.eclipse.wst.jsdt.ui,
 * which no registry serves): the text editor's configuration with the script partitions of the
 * editor's document partitioning.
 */
package org.eclipse.wst.jsdt.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.ITextEditor;

public class JavaScriptSourceViewerConfiguration extends TextSourceViewerConfiguration
{
    private final IColorManager fColorManager;
    private final ITextEditor fTextEditor;
    private final String fDocumentPartitioning;

    public JavaScriptSourceViewerConfiguration(IColorManager colorManager, IPreferenceStore preferenceStore, ITextEditor editor,
            String partitioning)
    {
        super(preferenceStore);
        fColorManager = colorManager;
        fTextEditor = editor;
        fDocumentPartitioning = partitioning;
    }

    /**
     * @return the editor whose viewer is configured, or null
     */
    protected ITextEditor getEditor()
    {
        return fTextEditor;
    }

    /**
     * @return the colours of the script editor
     */
    protected IColorManager getColorManager()
    {
        return fColorManager;
    }

    @Override
    public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer)
    {
        return fDocumentPartitioning != null ? fDocumentPartitioning : super.getConfiguredDocumentPartitioning(sourceViewer);
    }

    @Override
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        String[] result = new String[JavaScriptTextTools.PARTITION_TYPES.length + 1];
        result[0] = IDocument.DEFAULT_CONTENT_TYPE;
        System.arraycopy(JavaScriptTextTools.PARTITION_TYPES, 0, result, 1, JavaScriptTextTools.PARTITION_TYPES.length);
        return result;
    }
}
