/*
 * Converts translation entries to and from CSV text with one row per resource: resource path,
 * default text, then a text column and an outdated-flag column for each language. encode gathers
 * the languages from the given locales and from every entry's translations, sorts them, writes a
 * header row, and fills each missing translation with the prefixed default text marked as
 * outdated. decode guesses the separator, reads rows through CSVReader, and maps columns to
 * languages from the first non-empty row, which must be that header; it then builds one entry from
 * each later row. CSVWriter quotes every cell, so separators, quotes and line breaks inside text
 * are kept on reading.
 */
package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.tonic.multilingual.CSVTranslationEntry.TranslationPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSV {

    /**
     * Used by the three-argument encode. decode takes no separator and guesses comma or semicolon
     * instead.
     */
    public static final char DEFAULT_SEPARATOR = ',';

    /**
     * decode accepts these two header names in any letter case, but only as the first two columns.
     */
    private static final String HEADER_RESOURCE_PATH = "Resource path";
    private static final String HEADER_TEXT_DEFAULT = "Text (default)";

    private static final String HEADER_TRANSLATION_TEXT_FORMAT = "Text (%s)";
    /**
     * The reluctant group captures the locale between the parentheses, e.g. "Text (de_DE)" gives
     * "de_DE". Because decode uses find(), the column name may also carry text around this part.
     */
    private static final Pattern HEADER_TRANSLATION_TEXT_PATTERN = Pattern.compile("Text \\((.*?)\\)", Pattern.CASE_INSENSITIVE);

    private static final String HEADER_TRANSLATION_OUTDATED_FLAG_FORMAT = "Outdated (%s)";
    private static final Pattern HEADER_TRANSLATION_OUTDATED_FLAG_PATTERN = Pattern.compile("Outdated \\((.*?)\\)", Pattern.CASE_INSENSITIVE);

    public static String encode(List<CSVTranslationEntry> entries, String missingTranslationPrefix, Collection<Locale> addLanguages)
    {
        return encode(entries, missingTranslationPrefix, addLanguages, DEFAULT_SEPARATOR);
    }

    /**
     * languages is a TreeSet of locale strings, so each language gets one pair of columns, in
     * sorted order, even when several entries or addLanguages name it. An entry lacking a language
     * gets missingTranslationPrefix plus its default text and "true". Example: with prefix "*",
     * default "Save" and no de pair, the de columns hold "*Save" and "true".
     */
    public static String encode(List<CSVTranslationEntry> entries, String missingTranslationPrefix, Collection<Locale> addLanguages, char separator)
    {
        Set<String> languages = new TreeSet<>();
        if(addLanguages != null)
        {
            for(Locale lng : addLanguages)
            {
                // Locale.toString forms such as "de_DE" share a column with translations only when
                // getLang returns the same string.
                languages.add(lng.toString());
            }
        }

        for(CSVTranslationEntry entry : entries)
        {
            for(TranslationPair translation : entry.getTranslations())
            {
                languages.add(translation.getLang());
            }
        }

        CSVWriter writer = new CSVWriter(separator);

        List<String> header = new ArrayList<>();

        header.add(HEADER_RESOURCE_PATH);
        header.add(HEADER_TEXT_DEFAULT);

        for(String language : languages)
        {
            header.add(String.format(HEADER_TRANSLATION_TEXT_FORMAT, language));
            header.add(String.format(HEADER_TRANSLATION_OUTDATED_FLAG_FORMAT, language));
        }

        // The header is written before any data row, so it is the first non-empty row, as decode
        // requires.
        writer.encodeLine(header);

        for(CSVTranslationEntry e : entries)
        {
            List<String> data = new ArrayList<>();

            data.add(e.getResourceKey());
            data.add(e.getDefaultContent());

            for(String language : languages)
            {
                TranslationPair translation = findTranslation(e, language);
                if(translation != null)
                {
                    data.add(translation.getContent());
                    // Written as "true" or "false", which decode reads back with
                    // Boolean.parseBoolean.
                    data.add(String.valueOf(translation.isOutdated()));
                }
                else
                {
                    data.add(missingTranslationPrefix + e.getDefaultContent());
                    data.add("true");
                }
            }

            writer.encodeLine(data);
        }

        return writer.toString();
    }

    /**
     * Returns the first pair whose language equals lang exactly, or null if there is none. If an
     * entry holds two pairs for the same language, only the first is written.
     */
    private static TranslationPair findTranslation(CSVTranslationEntry entry, String lang)
    {
        for(TranslationPair translation : entry.getTranslations())
        {
            if(translation.getLang().equals(lang))
            {
                return translation;
            }
        }

        return null;
    }

    /**
     * The line counter counts reader rows, not text lines, and includes skipped empty rows. A
     * quoted cell spanning several lines therefore makes later error numbers differ from line
     * numbers. Every non-empty row needs two cells, the header included. A language seen only in
     * an Outdated column keeps content index -1 and is left out of every entry.
     */
    public static List<CSVTranslationEntry> decode(String csv) throws IOException
    {
        CSVReader reader = new CSVReader(guessCsvSeparator(csv), csv);
        List<String> strings;
        List<CSVTranslationEntry> entries = new ArrayList<>();
        Map<String, Language> languages = new LinkedHashMap<>();
        int line = 0;
        boolean firstNonEmptyLine = true;

        while ((strings = reader.readLine()) != null)
        {
            line++;
            // CSVReader returns an empty list for a blank line.
            if(strings.isEmpty())
            {
                continue;
            }

            if (strings.size() < 2)
            {
                throw new IOException("Wrong format - expected at least two comma separated values, line: " + line);
            }

            if(firstNonEmptyLine)
            {
                if(strings.get(0).equalsIgnoreCase(HEADER_RESOURCE_PATH) && strings.get(1).equalsIgnoreCase(HEADER_TEXT_DEFAULT))
                {
                    for(int i = 2; i < strings.size(); i++)
                    {
                        String collName = strings.get(i);
                        Matcher textMatcher = HEADER_TRANSLATION_TEXT_PATTERN.matcher(collName);
                        Matcher outdatedMatcher = HEADER_TRANSLATION_OUTDATED_FLAG_PATTERN.matcher(collName);

                        if(textMatcher.find())
                        {
                            String locale = textMatcher.group(1);
                            // computeIfAbsent lets the Text and Outdated columns of one locale
                            // share a Language, whichever comes first. A repeated column name
                            // overwrites the earlier index.
                            Language language = languages.computeIfAbsent(locale, s -> new Language(s));
                            language.mContentIndex = i;
                        }
                        else if(outdatedMatcher.find())
                        {
                            String locale = outdatedMatcher.group(1);
                            Language language = languages.computeIfAbsent(locale, s -> new Language(s));
                            language.mOutdatedFlagIndex = i;
                        }
                        else
                        {
                            throw new IOException(String.format("Wrong format - corrupted header - illegal column name: %s, line: %d", collName, line));
                        }
                    }
                }
                else
                {
                    throw new IOException("Wrong format - corrupted header, line: " + line);
                }

                firstNonEmptyLine = false;
            }
            else
            {
                List<TranslationPair> translations = new ArrayList<>();
                for(Language language : languages.values())
                {
                    // An index greater than 1 excludes languages with no Text column (-1). A row
                    // shorter than the header simply leaves that language out of its entry.
                    if(language.mContentIndex > 1 && language.mContentIndex < strings.size())
                    {
                        String content = strings.get(language.mContentIndex);
                        // With no Outdated column, or no cell for it in this row, the translation
                        // counts as outdated. Otherwise only "true", in any letter case, counts as outdated.
                        boolean outdated = language.mOutdatedFlagIndex < 2 || language.mOutdatedFlagIndex >= strings.size()
                                || Boolean.parseBoolean(strings.get(language.mOutdatedFlagIndex));
                        translations.add(new TranslationPair(language.mLocale, content, outdated));
                    }
                }

                entries.add(new CSVTranslationEntry(strings.get(0), strings.get(1), translations));
            }
        }

        return entries;
    }

    /**
     * Picks whichever of comma and semicolon appears first anywhere in the text. Comma wins a tie,
     * which happens only when neither appears. Example: "a;b,c" gives ';'.
     */
    private static char guessCsvSeparator(String csv)
    {
        int commaIndex = csv.indexOf(',');
        if(commaIndex == -1)
        {
            commaIndex = csv.length();
        }

        int semicolonIndex = csv.indexOf(';');
        if(semicolonIndex == -1)
        {
            semicolonIndex = csv.length();
        }

        return commaIndex <= semicolonIndex ? ',' : ';';
    }
}
