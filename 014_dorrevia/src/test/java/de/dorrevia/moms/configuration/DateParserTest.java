/*
 * Checks DateParser against a Configuration in three cases. A configured SimpleDateFormat pattern
 * parses matching text and rejects other text. An ISO timestamp with an offset parses without any
 * pattern. An invalid pattern fails when the parser is constructed.
 */
package de.dorrevia.moms.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.DateParsePattern;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateParserTest {

    private static Configuration configurationWithPattern(String pattern) {
        DateParsePattern dateParsePattern = new DateParsePattern();
        dateParsePattern.setPattern(pattern);
        Configuration configuration = new Configuration();
        configuration.getDateParsePatterns().add(dateParsePattern);
        return configuration;
    }

    @Test
    void configuredPatternParsesDates() throws Exception {
        DateParser dateParser = new DateParser(configurationWithPattern("yyyyMMdd"));

        // Both sides are parsed in the JVM's default time zone, so the expected Date and the
        // parser's result are the same local midnight.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("15.03.2024"), dateParser.parseDate("20240315"));
        assertThrows(IllegalArgumentException.class, () -> dateParser.parseDate("no date"));
    }

    @Test
    void isoTimestampWithMillisecondsKeepsItsOffset() throws Exception {
        DateParser dateParser = new DateParser(new Configuration());

        // 10:09:37.123 at +02:00 is 08:09:37.123 UTC, so both the offset and the milliseconds have
        // to survive parsing.
        assertEquals(Date.from(Instant.parse("2010-07-12T08:09:37.123Z")),
                dateParser.parseDate("2010-07-12T10:09:37.123+02:00"));
    }

    @Test
    void invalidPatternIsAConfigurationError() {
        // q is not a SimpleDateFormat pattern letter, so this pattern cannot be compiled and the
        // constructor reports it as a ConfigurationException.
        assertThrows(ConfigurationException.class, () -> new DateParser(configurationWithPattern("yyyy-qq")));
    }
}
