/*
 * Checks that date-time text formatted for German with the short style parses back to the same
 * instant through DataUtils.parseFromInputField.
 */
package de.dorrevia.mtext.tonic.data.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * Input typed into a data field is parsed for the field's data type.
 */
class DataUtilsTest {

    @Test
    void dateTimeInputIsParsedForTheGivenLanguage() {
        Language german = Language.fromString("de");
        // GregorianCalendar counts months from 0, so 11 is the last month. Seconds and
        // milliseconds stay zero, so a format that omits them can still give back the same
        // instant.
        Date date = new GregorianCalendar(2020, 11, 31, 14, 30).getTime();
        // The text comes from the formatter for the same language that the parse uses.
        String text = new DateValueFormat("", true, DateFormat.SHORT).format(date, german);

        assertEquals(date, DataUtils.parseFromInputField(text, DataType.DATETIME, german));
    }
}
