/*
 * Compiles *.pageLayouts files into a PageLayouts container and hands it to a PageLayoutValidator,
 * which checks the container's parent reference and then each local layout against the compiled
 * file's project folder.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFile;

/**
 * Compiler for *.pageLayouts files.
 *
 */
public class PageLayoutsCompiler extends AbstractTonicCompiler<PageLayouts>
{
    @Override
    protected boolean canHandle(IFile file)
    {
        // The suffix test is case-sensitive: "a.pageLayouts" matches, while "a.pageLayout" lacks
        // the trailing s and is rejected.
        return file.getName().endsWith(".pageLayouts");
    }

    @Override
    protected Class<PageLayouts> getElementClass(XMLStreamReader xmlStream, XMLStreamReaderInput input)
            throws SerializationException, ClassNotFoundException
    {
        return PageLayouts.class;
    }

    @Override
    protected void validate(DocumentName fileName, PageLayouts element, ProblemReporter problemReporter,
            ReferenceIndexer refIndexer)
    {
        // A fresh checker per validation means its constructor rescans the workspace root for
        // projects named with this project's name followed by "[".
        ReferenceChecker refChecker = new ReferenceChecker(fileName.getFolderName()
                .getProjectFolder(), CommonPlugin.getWorkbenchResourceProvider());
        PageLayoutValidator validator = new PageLayoutValidator(refChecker, problemReporter,
                refIndexer);
        validator.validate(element);
        
    }
}
