package de.dorrevia.mtext.workbench.imageinspector.editors;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Node;

import de.dorrevia.mtext.workbench.common.util.MemoryBasedEditorInput;

/**
 * Shows XML held in memory (the image metadata of the image page) in an editor.
 */
final class XMLEditorUtils
{
    private static final String DEFAULT_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";

    private XMLEditorUtils()
    {
    }

    /** The node as indented XML text. */
    static String convertDOMToString(Node node) throws TransformerException
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, MemoryBasedEditorInput.ENCODING);
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Opens the XML text under the given name, in the editor that the workbench has for
     * XML files, or in the text editor where it has none.
     */
    static void openXMLEditor(String name, String xml) throws PartInitException
    {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IEditorDescriptor descriptor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor("metadata.xml");
        String editorId = descriptor != null ? descriptor.getId() : DEFAULT_TEXT_EDITOR_ID;
        final byte[] content = xml.getBytes(StandardCharsets.UTF_8);
        MemoryBasedEditorInput input = new MemoryBasedEditorInput(name, name)
        {
            @Override
            public InputStream getContents() throws CoreException
            {
                return new ByteArrayInputStream(content);
            }
        };
        IDE.openEditor(page, input, editorId);
    }
}
