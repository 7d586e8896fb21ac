/*
 * Compiles style collection files. getElementClass fixes the root type to StyleCollection whatever
 * the stream holds. validate then runs each top-level style of the collection through one shared
 * StyleValidator, which reports problems and records references through the reporter and indexer
 * passed in.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import javax.xml.stream.XMLStreamReader;

public class StyleCollectionCompiler extends AbstractTonicCompiler<StyleCollection> implements MTextCompiler
{
    public StyleCollectionCompiler()
    {
    }

    @Override
    protected Class<StyleCollection> getElementClass(XMLStreamReader xmlStream, XMLStreamReaderInput input)
            throws SerializationException, ClassNotFoundException
    {
        return StyleCollection.class;
    }

    @Override
    protected void validate(DocumentName fileName, StyleCollection element, ProblemReporter reporter,
            ReferenceIndexer refIndexer)
    {
        // References are resolved against the project folder of the file being compiled.
        ReferenceChecker referenceChecker =
                new ReferenceChecker(fileName.getFolderName().getProjectFolder(), CommonPlugin.getWorkbenchResourceProvider());
        StyleValidator validator = new StyleValidator(referenceChecker, reporter, refIndexer);
        for (Style<?> style : element.getChildren())
        {
            // The cast requires every child to be an AbstractStyle; any other Style type would
            // throw ClassCastException here.
            validator.validate((AbstractStyle<?>) style);
        }
    }
}
