/*
 * Helpers that prepare line contribution commands. One drops each command whose content can pass
 * to the preceding kept command. The other splits a word at hyphenation indices into text and
 * hyphen commands and adds them to a composition container. Span offsets for the split pieces
 * count each inserted hyphen as one position.
 */
package de.dorrevia.mtext.tonic.format.command;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.line.appender.CompositionContainer;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

public class CommandUtil
{

    public static CommandList.LineCommandCollection mergeContentCommands(CommandList.LineCommandCollection commands, boolean designerFormatting)
    {
        CommandList.LineCommandCollection resultCommands = new CommandList.LineCommandCollection();
        // Holds the last kept command, not the last visited one, so a run of mergeable commands
        // all pass to the same command.
        AbstractLineContributionCommand previousCommand = null;
        for (AbstractLineContributionCommand currentCommand : commands)
        {
            if (currentCommand.passContentTo(previousCommand, designerFormatting))
            {
                currentCommand.setExpired();
            } else
            {
                resultCommands.add(currentCommand);
                previousCommand = currentCommand;
            }
        }
        return resultCommands;
    }

    public static void addSyllablesBasedOn(CompositionContainer targetContainer, SpanWordContext spanContext, CharIndices availableHyphens, Data textFromData, int spanItemId)
    {
        addSyllablesBasedOn(targetContainer, spanContext, spanContext.getWord(), availableHyphens, textFromData, spanItemId);
    }

    /**
     * Hyphen indices must be ascending and no greater than word.length(), or substring throws.
     * Example: word "example", hyphens 2 and 5, start offset 10 gives text "ex" at 10, hyphen at
     * 12, "amp" at 13, hyphen at 16 and "le" at 17. With no hyphens the whole word goes in one
     * text command at 10.
     */
    public static void addSyllablesBasedOn(CompositionContainer targetContainer, SpanOffsetContext spanContext, String word, CharIndices availableHyphens, Data textFromData, int spanItemId)
    {
        int initialSpanOffset = spanContext.getSpanOffset();
        int pieceIndex = 0;
        int syllableStartIdx = 0;
        int syllableEndIdx = 0;
        while (syllableEndIdx < word.length() && pieceIndex < availableHyphens.size())
        {
            syllableEndIdx = availableHyphens.get(pieceIndex);
            String syllable = word.substring(syllableStartIdx, syllableEndIdx);
            // Adding pieceIndex shifts the offset past the hyphens already emitted.
            int spanOffset = initialSpanOffset + syllableStartIdx + pieceIndex;
            if (!syllable.isEmpty())
            {
                targetContainer.add(CommandFactory.createTextCommandFrom(syllable, spanOffset, spanContext, textFromData, spanItemId));
            }
            // A hyphen is added even when the syllable is empty, for example when two indices are
            // equal.
            targetContainer.add(CommandFactory.createHyphenCommand(spanOffset + syllable.length(), spanContext, spanItemId));
            syllableStartIdx = syllableEndIdx;
            pieceIndex++;
        }
        String syllable = word.substring(syllableEndIdx);
        if (!syllable.isEmpty())
        {
            int spanOffset = initialSpanOffset + syllableStartIdx + pieceIndex;
            targetContainer.add(CommandFactory.createTextCommandFrom(syllable, spanOffset, spanContext, textFromData, spanItemId));
        }
    }

}
