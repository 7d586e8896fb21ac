/*
 * Binds one level of a numbering to its NumberingTree, so that paragraphs on that level can be
 * registered in the tree. The constructor resolves the Level up front; registerPar then registers
 * a paragraph. For a text level, it also formats the requested level values and stores the
 * resulting text on that level's definition.
 */
package de.dorrevia.mtext.tonic.format.numbering;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;

import java.util.Collections;
import java.util.List;

public class ParNumberingProvider {
    private final Level mCurrentLevel;
    private final NumberingTree mNumberingTree;

    public ParNumberingProvider(int currentNumberingLevel, NumberingTree numberingTree) throws FormatterException {
        Levels numberingDefinition = numberingTree.getLevels();
        // Without level definitions no level can be resolved, so this fails early with the
        // numbering's id in the message.
        if (numberingDefinition == null) {
            Numbering numbering = numberingTree.getNumbering();
            throw new FormatterException(FormatterMessagesService.Instance.get().levelDefinitionsMissing(numbering.getId()));
        }
        mNumberingTree = numberingTree;
        mCurrentLevel = numberingDefinition.getLevel(currentNumberingLevel);
    }

    public Level getCurrentLevel() {
        return mCurrentLevel;
    }

    public void registerPar(Par par, PartInstancePath instancePath) {
        if (mCurrentLevel.getDefinition() instanceof TextDefinition) {
            TextDefinition definition = (TextDefinition) mCurrentLevel.getDefinition();
            NumberingPattern pattern = definition.getPattern();
            if (pattern == null) {
                // Without a pattern, only the current level is requested; level 2, for example,
                // compiles "%2".
                pattern = NumberingPattern.compile("%" + mCurrentLevel.getNumber());
            }
            // The tree stores the path on new nodes and compares it later with Objects.equals, so
            // it is given the result of copy() rather than the caller's object.
            List<String> values = mNumberingTree.registerPar(par, instancePath == null ? null : instancePath.copy(), mCurrentLevel, pattern.getLevelsNeeded());
            // The text is written onto the level's shared definition, so each call overwrites the
            // text left by the previous paragraph on that level.
            definition.setNumberingText(pattern.build(values));
        } else {
            // Non-text levels are still registered so that the tree gains a node for deeper levels
            // to attach to. No values are requested and the result is discarded.
            mNumberingTree.registerPar(par, instancePath == null ? null : instancePath.copy(), mCurrentLevel, Collections.emptyList());
        }
    }
}
