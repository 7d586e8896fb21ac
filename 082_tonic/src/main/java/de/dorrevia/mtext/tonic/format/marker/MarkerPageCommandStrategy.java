/*
 * Turns the marker commands found for a page reference into a single line command that carries the
 * page text. When exactly one marker was found and the operation is not SCRIPT, a page number
 * command is built from that marker's page. In every other case, the page numbers of all markers
 * are joined by a ConcatStrategy into a plain text command. Both paths update the pending
 * reference's string value and return a one-element collection.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.command.line.AbstractPageNumberCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerPageNumberCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;

/**
 * Resolves a marker page reference to the page number(s) the retrieved markers occurred on.
 *
 */
public class MarkerPageCommandStrategy implements RetrieveCommandsStrategy {

    @Override
    public CommandList.LineCommandCollection loadCommands(MarkerCommand[] markerCommands, MarkerRefCommand pendingCommand) throws CommandLoadException {
        // The cast assumes the pending reference holds a MarkerPageRef, so any other marker type
        // fails here with a ClassCastException.
        MarkerPageRef markerPageRef = (MarkerPageRef) pendingCommand.getMarker();
        // One marker with, for example, a non-SCRIPT operation yields a page number command
        // directly. With SCRIPT, even a single marker goes through concatenation.
        if (markerCommands.length == 1 && MarkerOperation.SCRIPT != markerPageRef.getOperation()) {
            OffsetCommandContext commandContext = CommandFactory.createCommandContextFrom(pendingCommand.getSpanContext());
            MarkerPageNumberCommand markerPageNumberCommand = CommandFactory.createMarkerPageNumberCommand(commandContext,
                    markerCommands[0].getOccurredOnPage(), pendingCommand.getSpanItemId(), (MarkerPageRef) pendingCommand.getMarker());
            String resolvedPageNumber = markerPageNumberCommand.getPageNumberText();
            // When the command yields no page text, the reference keeps its previous string value.
            if (resolvedPageNumber != null) {
                pendingCommand.updateStringValue(resolvedPageNumber);
            }
            return new CommandList.LineCommandCollection(markerPageNumberCommand);
        } else {
            SpanWordContext spanContext = pendingCommand.getSpanContext();
            Language language = spanContext.getLanguage();
            ConcatStrategy strategy;
            try {
                // The strategy is chosen from the page reference and the span's language. A
                // failure to create it is wrapped as a CommandLoadException that names the
                // reference.
                strategy = ConcatStrategy.FACTORY.create(
                        markerPageRef, null, null, language);
            } catch (FormatterException e) {
                throw new CommandLoadException(pendingCommand,
                        "Concatenation failed in retrieve page marker "
                                + markerPageRef, e);
            }
            for (int i = 0; i < markerCommands.length; i++) {
                MarkerCommand markerCommand = markerCommands[i];
                // Each marker's page is converted using the reference's page scope and position. A
                // null result adds an empty string, so that index i and the total count passed to
                // append still cover every marker.
                Integer pageNumber = AbstractPageNumberCommand.getPageNumberFrom(pendingCommand.getSpanContext().getSpan(), markerCommand.getOccurredOnPage(),
                        markerPageRef.getPageScope(), markerPageRef.getPagePosition(),
                        true);
                String text = pageNumber == null ? "" : pageNumber.toString();
                try {
                    strategy.append(text, i, markerCommands.length);
                } catch (FormatterException e) {
                    throw new CommandLoadException(pendingCommand,
                            "Concatenation of '" + text
                                    + "' failed in retrieve page marker "
                                    + markerPageRef, e);
                }
            }
            // The joined text becomes a word context that starts at offset 0 within the
            // reference's own span context.
            WordCommandContext wordContext = CommandFactory.createCommandContextFrom(strategy.getResult(), 0, spanContext);
            TextCommand textCommand = CommandFactory.createTextCommand(wordContext, null, pendingCommand.getSpanItemId());
            pendingCommand.updateStringValue(strategy.getResult());
            pendingCommand.updateStringValue(strategy.getResult());
            return new CommandList.LineCommandCollection(textCommand);
        }
    }
}
