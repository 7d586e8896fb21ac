/*
 * Compiles *.pageLayout files into a single PageLayout and validates it with a PageLayoutValidator
 * whose ReferenceChecker resolves references against the project folder of the compiled file.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFile;

/**
 * Compiler for *.pageLayout files.
 *
 */
public class PageLayoutCompiler extends AbstractTonicCompiler<PageLayout>
{
    @Override
    protected boolean canHandle(IFile file)
    {
        // The suffix test is case-sensitive: "a.pageLayout" matches, while "a.pageLayouts" and
        // "a.PAGELAYOUT" do not, so plural files are left to PageLayoutsCompiler's own check.
        return file.getName().endsWith(".pageLayout");
    }

    @Override
    protected Class<PageLayout> getElementClass(XMLStreamReader xmlStream, XMLStreamReaderInput input)
            throws SerializationException, ClassNotFoundException
    {
        return PageLayout.class;
    }

    @Override
    protected void validate(DocumentName fileName, PageLayout element, ProblemReporter problemReporter,
            ReferenceIndexer refIndexer)
    {
        // The two-argument constructor turns deprecation checks on.
        ReferenceChecker refChecker = new ReferenceChecker(fileName.getFolderName()
                .getProjectFolder(), CommonPlugin.getWorkbenchResourceProvider());
        PageLayoutValidator validator = new PageLayoutValidator(refChecker, problemReporter,
                refIndexer);
        // Results reach the caller only through problemReporter markers and refIndexer entries;
        // nothing is returned.
        validator.validate(element);
        
    }
}
