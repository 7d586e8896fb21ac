/*
 * Reads a text stream line by line and hands each line to a converter. Lines starting with "." are
 * commands: .EOJ ends reading, commands the converter lists as supported go to processCommand, and
 * all other commands are dropped. Lines starting with "#" go to processModelReference, and every
 * other line goes to processText. While reading, the global VariableName.CASE_SENSITIVE flag is
 * forced to true and then restored, so any code reading it meanwhile sees true. The type T is
 * whatever result a converter produces.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers;

import de.dorrevia.logging.Log;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public interface ContentConverter<T>
{
    /**
     * processLines checks this list for every command line; a command not in it is only logged and
     * never reaches processCommand.
     */
    List<MTextCommand> getSupportedCommand();

    void processText(String paramName);

    /**
     * Receives the parsed command and the full raw line, so any text after the command word is
     * still available.
     */
    void processCommand(MTextCommand paramName, String line);

    /**
     * The text still starts with its leading '#'.
     */
    void processModelReference(String referenceText);

    T build(ContainerElement segmentContainer) throws SerializationException;

    T run(InputStream inputStream, ContainerElement segmentContainer) throws Exception;

    /**
     * Process the given lines of the stream
     *
     * @param is      the byte stream to read
     * @param f       the {@link ContentConverter} to process each line while reading it
     * @param context is state save container
     * @param log     is the log where process messages will be written
     * @throws Exception If Stream cannot be processed
     */
    static <T> void processLines(final ContentConverter<T> f, final InputStream is, final Context context, final Log log) throws Exception
    {
        try {
            // Variable names are case-sensitive while reading; the previous setting is restored afterwards.
            final boolean exParamCaseSensitive = VariableName.CASE_SENSITIVE;
            VariableName.CASE_SENSITIVE = true;

            // The reader decodes with the charset named by the context, so a wrong charset name
            // surfaces here as an exception before any line is processed.
            try (final InputStreamReader isr = CharsetHelper.newInputStreamReader(is, context.getCharsetName()))
            {
                try (final BufferedReader reader = new BufferedReader(isr))
                {
                    String line;
                    boolean continueReading = true;
                    int lineNumber = 0;
                    // Once .EOJ clears continueReading, the loop ends before reading another line,
                    // so nothing after .EOJ reaches the converter.
                    while (continueReading && ((line = reader.readLine()) != null))
                    {

                        context.getReportHandler().setCurrentLine(lineNumber++);
                        // The command is looked up for every line but only used on lines starting
                        // with ".".
                        final MTextCommand command = MTextCommand.getCommand(line);

                        if (line.startsWith(".")) {
                            if (command.equals(MTextCommand.EOJ)) {
                                log.trace("Processing> Command .EOJ -> stopping conversion");
                                context.getReportHandler().info(Messages.getString("PlainModelConverter.STOP_EOJ"));
                                continueReading = false;
                            } else {
                                if (f.getSupportedCommand().contains(command)) {
                                    log.trace(String.format("Processing> Command accepted \"%s\"", line));
                                    f.processCommand(command, line);
                                } else {
                                    log.trace("Processing> Command ignored \"" + line + "\"");
                                }
                            }
                        } else if (line.startsWith("#")) {
                            log.trace(String.format("Processing> Model reference \"%s\"", line));
                            f.processModelReference(line);
                        } else {
                            log.trace(String.format("Processing> Text \"%s\"", line));
                            f.processText(line);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // The error is logged and the same exception is rethrown, so callers still see the
                // original failure.
                log.error("Processing> Error while converting file contents ", ex);
                throw ex;
            }
            finally
            {
                // Runs on normal end, on .EOJ and on exceptions alike, so the caller's setting
                // always returns.
                VariableName.CASE_SENSITIVE = exParamCaseSensitive;
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }


}
