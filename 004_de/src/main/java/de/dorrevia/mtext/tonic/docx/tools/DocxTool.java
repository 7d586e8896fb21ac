/*
 * Defines a command-line tool: its command word, description and Apache Commons CLI options, plus
 * a run method taking the parsed command line.
 */
package de.dorrevia.mtext.tonic.docx.tools;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public interface DocxTool {

    String getCommand();

    String getDescription();

    Options getOptions();

    void run(final CommandLine commandLine) throws IOException, ParseException;

}
