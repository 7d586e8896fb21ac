/*
 * Builds a test source for an image: a .BASE line, followed by the name of the parameter file's
 * project when the parameter is an IFile, then an .IMAGE command. The command's Url is the image
 * file's workspace path converted by PathUtil, and it has fixed zero geometry. The text is
 * returned as a SourceContent over a StringReader.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentFactory;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.StringReader;

import org.eclipse.core.resources.IFile;

/**
 * <!-- begin-user-doc --> A factory for creating TestDocumentContent objects.
 * Generates an .IMAGE command referencing the current image file.
 * <!-- end-user-doc -->
 */
public class ImageTestDocumentContentFactory implements TestDocumentContentFactory {
    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.workbench.common.editor.TestDocumentContentFactory#
     * createSourceContent(de.dorrevia.mtext.docstore.provider.IResourceProvider,
     * org.eclipse.core.resources.IFile, java.lang.Object)
     */
    public SourceContent createSourceContent(final IResourceProvider resProvider, final IFile file, final Object parameter) {
        StringBuilder sb = new StringBuilder();

        sb.append(".BASE ");
        // For any other parameter, including null, the first line stays just ".BASE " with nothing
        // after it.
        if (parameter instanceof IFile) {
            final IFile propertyFile = (IFile) parameter;
            sb.append(propertyFile.getProject().getName());
        }

        final String imageFilePath = PathUtil.toMTextPath(file.getFullPath(), true);
        // The leading newline keeps the .IMAGE command on its own line after .BASE.
        sb.append("\n.IMAGE Url='").append(imageFilePath).append("' Left=0.0cm Top=0.0cm Width=0.0cm Height=0.0cm");
        final SourceContent sourceContent = new SourceContent(new StringReader(sb.toString()));

        return sourceContent;
    }
}
