/*
 * Reads the *.aff file line by line and dispatches each non-comment line to the command parser
 * registered under its first token. All parsers share one HunspellRuleSet and write into it or its
 * settings. Several keep their own state, such as a flag for skipping the first line, so a new
 * instance is needed for each load. Unknown commands and lines that fail to parse are logged and
 * skipped. An encoding mismatch from SET is rethrown, so HunspellParser can restart with the right
 * charset.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.LogManager;
import de.dorrevia.mtext.tonic.spell.parser.AbstractTextFileParser;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellMarker;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser of the *.aff file.
 */
class HunspellParserAff extends AbstractTextFileParser {
    private static final char COMMENT = '#';

    /**
     * Keyed by each parser's getName(), which has to equal the first token of its *.aff line.
     */
    private final Map<String, CommandParser> mParsers;

    HunspellParserAff(HunspellRuleSet ruleSet, Charset charset) {
        super(charset);
        this.mParsers = prepareParsers(ruleSet);
    }

    private Map<String, CommandParser> prepareParsers(HunspellRuleSet ruleSet) {
        // Building this array also registers the onAffLoaded callbacks of REP and MAP on the rule
        // set, so it has to happen before HunspellParser calls onAffLoaded.
        CommandParser[] commandParsers = {
                new CommandParserFLAG(ruleSet),
                new CommandParserAF(ruleSet),
                new CommandParserSFX(ruleSet),
                new CommandParserPFX(ruleSet),

                new CommandParserMarker(ruleSet, HunspellMarker.FORBIDDENWORD),

                new CommandParserMarker(ruleSet, HunspellMarker.NEEDAFFIX),

                // PSEUDOROOT is handled like NEEDAFFIX
                new CommandParserAlias("PSEUDOROOT", new CommandParserMarker(ruleSet, HunspellMarker.NEEDAFFIX)),

                // not supported, ignored
                new CommandParserIgnoreCommand("FULLSTRIP"),
                new CommandParserIgnoreCommand("COMPLEXPREFIXES"),
                new CommandParserIgnoreCommand("CIRCUMFIX"),

                // replacement patterns
                new CommandParserREP(ruleSet),

                // character mapping
                new CommandParserMAP(ruleSet),

                // words with this marker are not proposed as suggestion
                new CommandParserMarker(ruleSet, HunspellMarker.NOSUGGEST),

                // suggestion commands, ignored
                new CommandParserIgnoreCommand("TRY"),
                new CommandParserIgnoreCommand("KEY"),

                // number of suggestions using the "ngram-based algorithm"
                new CommandParserMAXNGRAMSUGS(ruleSet),

                new CommandParserCOMPOUNDRULE(ruleSet),

                new CommandParserCompoundFlags(ruleSet, "COMPOUNDFLAG",
                        HunspellMarker.COMPOUNDBEGIN, HunspellMarker.COMPOUNDMIDDLE, HunspellMarker.COMPOUNDEND),
                new CommandParserCompoundFlags(ruleSet, "COMPOUNDBEGIN", HunspellMarker.COMPOUNDBEGIN),
                new CommandParserCompoundFlags(ruleSet, "COMPOUNDMIDDLE", HunspellMarker.COMPOUNDMIDDLE),
                new CommandParserCompoundFlags(ruleSet, "COMPOUNDEND", HunspellMarker.COMPOUNDEND),

                // alias for COMPOUNDEND
                new CommandParserCompoundFlags(ruleSet, "COMPOUNDLAST", HunspellMarker.COMPOUNDEND),

                // shortest parts count
                new CommandParserCOMPOUNDMIN(ruleSet),

                new CommandParserCHECKCOMPOUNDCASE(ruleSet),
                new CommandParserMarker(ruleSet, HunspellMarker.COMPOUNDPERMITFLAG),
                new CommandParserMarker(ruleSet, HunspellMarker.COMPOUNDFORBIDFLAG),
                new CommandParserMarker(ruleSet, HunspellMarker.ONLYINCOMPOUND),
                new CommandParserMarker(ruleSet, HunspellMarker.KEEPCASE),

                new CommandParserCHECKSHARPS(ruleSet),

                new CommandParserSET(ruleSet),

                new CommandParserICONV(ruleSet),
                new CommandParserOCONV(ruleSet),

                new CommandParserIGNORE(ruleSet),

                // ignored
                new CommandParserIgnoreCommand("BREAK"),

                // ignored
                new CommandParserIgnoreCommand("WORDCHARS"),

                // ignore analyze mode
                new CommandParserIgnoreCommand("AM"),

                // library info, ignored
                new CommandParserIgnoreCommand("NAME"),
                new CommandParserIgnoreCommand("LANG"),
                new CommandParserIgnoreCommand("HOME"),
                new CommandParserIgnoreCommand("VERSION")
        };

        Map<String, CommandParser> result = new HashMap<>(commandParsers.length);
        for (CommandParser parser : commandParsers) {
            // If two parsers report the same name, the later one in the array replaces the
            // earlier.
            result.put(parser.getName(), parser);
        }

        return result;
    }

    @Override
    protected void processLine(String line) {
        // Expects a non-empty line. Only a '#' in the very first column marks a comment.
        if (line.charAt(0) != COMMENT) {
            processCommand(line);
        }
    }

    private void processCommand(String line) {
        // Example: "SFX A Y 2" gives ["SFX", "A", "Y", "2"]. The whole array, keyword included,
        // goes to the parser, so its arguments start at index 1.
        final String[] parts = line.split("\\s+");
        assert parts.length > 0;
        String commandId = parts[0];
        assert !commandId.isEmpty();
        CommandParser commandParser = mParsers.get(commandId);
        try {
            if (commandParser != null) {
                commandParser.parseCommand(parts);
            } else {
                LogManager.log("Unknown rule type: " + commandId);
            }
        } catch (HunspellEncodingException e) {
            throw e;
        } catch (Exception e) {
            // incomplete or invalid rules are logged and skipped
            String msg = e instanceof HunspellParseException ? e.getMessage() : e.toString();
            // A HunspellParseException contributes its own message. Other exceptions, such as a
            // NumberFormatException from MAXNGRAMSUGS, are shown through toString, which includes
            // the class name.
            LogManager.log("Parse exception at '" + line + "' - " + msg);
        }
    }
}
