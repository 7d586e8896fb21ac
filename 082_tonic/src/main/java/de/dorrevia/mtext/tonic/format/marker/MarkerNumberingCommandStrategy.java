/*
 * Builds the line commands that print the numbering text of the markers found for a marker-ref
 * command. A single marker, when the ref does not ask for a script operation, becomes one
 * numbering command that carries the marker's page and numbering text. In every other case,
 * including an empty array, the numbering texts go through a ConcatStrategy chosen by the ref's
 * operation, and the joined result becomes one text command. Both paths also store the produced
 * text as the pending command's string value.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerNumberingCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;

/**
 * This strategy creates the commands that print the numbering text of
 * the retrieved markers.
 */
public class MarkerNumberingCommandStrategy implements RetrieveCommandsStrategy
{
    /**
     * Context used only for the single-marker numbering command; the concatenation path takes its
     * context from the pending command's span context instead.
     */
    private final WordCommandContext mContentContext;

    /**
     * Creates and initializes a new instance using the given context.
     *
     * @param contentContext the content context used to create the commands.
     */
    public MarkerNumberingCommandStrategy(WordCommandContext contentContext)
    {
        mContentContext = contentContext;
    }

    /* (non-Javadoc)
     * @see RetrieveCommandsStrategy#loadCommands(MarkerCommand[], MarkerRefCommand)
     */
    @Override
    public CommandList.LineCommandCollection loadCommands(MarkerCommand[] markers,
                                                          MarkerRefCommand pendingCommand)
            throws CommandLoadException
    {
        AbstractMarkerRef markerRef = pendingCommand.getMarker();
        // A script operation always goes through concatenation, even for one marker, so the script
        // sees the value; zero markers also fall through to concatenation.
        if (markers.length == 1 &&
                MarkerOperation.SCRIPT != markerRef.getOperation())
        {
            MarkerNumberingCommand markerNumberingCommand = CommandFactory.createMarkerNumberingCommand(mContentContext, markers[0].getOccurredOnPage(),
                                                                                                        pendingCommand.getSpanItemId(),
                                                                                                        markers[0].getNumberingText());
            String resolvedNumbering = markerNumberingCommand.getNumberingText();
            // The string value is replaced only when the command resolved a numbering; otherwise
            // the pending command keeps its previous value.
            if (resolvedNumbering != null)
            {
                pendingCommand.updateStringValue(resolvedNumbering);
            }
            return new CommandList.LineCommandCollection(markerNumberingCommand);
        }

        SpanWordContext spanContext = pendingCommand.getSpanContext();
        Language language = spanContext.getLanguage();

        ConcatStrategy concatStrategy;
        try
        {
            // Passing null defaults means SUM and SCRIPT strategies use only the formats set on
            // the marker-ref itself; the default case uses ", " as delimiter for page and
            // numbering refs.
            concatStrategy = ConcatStrategy.FACTORY.create(markerRef, null, null, language);
        }
        catch (FormatterException e)
        {
            throw new CommandLoadException(pendingCommand, "Concatenation failed in retrieve page marker " + markerRef, e);
        }

        // Each append gets its index and the total count, e.g. three markers give indexes 0, 1, 2
        // with lastIndex 3, so the strategy can tell the final text.
        for (int i = 0; i < markers.length; )
        {
            MarkerCommand markerCommand = markers[i];
            String text = markerCommand.getNumberingText();
            // A marker without numbering still contributes an empty text at its index, keeping
            // indexes aligned with the marker array.
            if (text == null)
            {
                text = "";
            }

            try
            {
                concatStrategy.append(text, i, markers.length);
            }
            catch (FormatterException e)
            {
                throw new CommandLoadException(pendingCommand, "Concatenation of '" + text + "' failed in retrieve page marker " + markerRef, e);
            }

            i++;
        }

        // Offset 0 is used here, whereas the marker loader strategy passes the span context's
        // offset.
        WordCommandContext wordContext = CommandFactory.createCommandContextFrom(concatStrategy.getResult(), 0, spanContext);
        TextCommand textCommand = CommandFactory.createTextCommand(wordContext, null, pendingCommand.getSpanItemId());

        pendingCommand.updateStringValue(concatStrategy.getResult());

        pendingCommand.updateStringValue(concatStrategy.getResult());
        return new CommandList.LineCommandCollection(textCommand);
    }
}
