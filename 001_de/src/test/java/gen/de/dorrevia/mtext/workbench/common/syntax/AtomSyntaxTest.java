package gen.de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.model.MTextCommand;
import gen.de.dorrevia.mtext.workbench.common.syntax.AtomSyntaxData.Parameter;

import org.junit.jupiter.api.Test;

/**
 * The property name, category and class arrays of a generated syntax class hold only the
 * parameters used in the property source, with a comma between two entries and none before the
 * first.
 */
class AtomSyntaxTest {

    @Test
    void propertyArraysStartWithoutCommaWhenTheFirstParameterIsLeftOut() {
        AtomSyntaxData data = new AtomSyntaxData("AtomPutSyntax", new String[] {}, "Syntax of <code>.PUT nn</code>",
                new String[] { "\".PUT \"", "mStackNumber" },
                new Parameter[] { new Parameter("boolean", "clearStack", null, null, false),
                        new Parameter("int", "stackNumber") },
                MTextCommand.PUT);

        String source = AtomSyntax.create("\n").generate(data);

        assertTrue(source.contains("PROPERTY_NAMES = new String[] {\n          \"stackNumber\""), source);
        assertTrue(source.contains("PROPERTY_CLASSES = new Class[] {\n          int.class"), source);
        assertFalse(source.contains("{,"), source);
    }
}
