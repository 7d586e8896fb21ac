package de.dorrevia.mtext.workbench.templatedesigner.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.AtomModelCallSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelParameters;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The model details of the content page list the parameters of a model call and write the
 * edited values back into the template's model line, keeping the call's description.
 */
public class ModelObjectParametersTest {

    @Test
    public void editedParametersAreWrittenBackWithTheDescription() throws Exception {
        // the model line as the template's syntax tree holds it: name up to the first ';', the rest
        // are the parameters
        SourceCode source = new SourceCode();
        MTextDocumentSyntax root = new MTextDocumentSyntax(source, DocumentName.fromResourceName("Templates\\Letter.mtxt"));
        root.setLoading(true);
        ISourceCodeLine line = source.add("#Models\\Footer;a;;c;$dpy=Footer text", null);
        ModelObject model = new ModelObject(new AtomModelCallSyntax(root, new SingleLineSourceSnippet(source, line),
            DocumentName.fromResourceName("#Models\\Footer"), new ModelParameters("a;;c;$dpy=Footer text")));
        root.setLoading(false);

        List<ModelParameter> parameters = model.getModelParameters();
        assertEquals(20, parameters.size());
        assertEquals("01", parameters.get(0).getName());
        assertEquals("a", parameters.get(0).getValue());
        assertEquals("", parameters.get(1).getValue());
        assertEquals("c", parameters.get(2).getValue());
        assertEquals("", parameters.get(3).getValue());
        // the tree label shows the values without the description
        assertTrue(model.generateDescription().endsWith(" (a;;c)"), model.generateDescription());

        parameters.get(1).setValue("b");
        model.setModelParameters(parameters);

        assertEquals("#Models\\Footer;a;b;c;$dpy=Footer text", source.get(0).getText());
        assertEquals("b", model.getModelParameters().get(1).getValue());
    }
}
