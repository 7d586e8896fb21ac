package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;

/**
 * A ConcatStrategy is used to concatenate marker values using a specific
 * concatenation operation.
 */
public interface ConcatStrategy
{
    /**
     * The concatenation strategy factory.
     */
    Factory FACTORY = new Factory();

    /**
     * Appends the given text to the current concatenated result.
     *
     * @param text      the text to append.
     * @param index     the index of the concatenated text.
     * @param lastIndex the number of texts that will be concatenated. This value makes it
     *                  possible to let the processor know when the text to concatenate is
     *                  the last one.
     *
     * @throws FormatterException if the text cannot be appended to the current result.
     */
    void append(String text, int index, int lastIndex) throws FormatterException;

    /**
     * Returns the result of the current or finished concatenation.
     *
     * @return the concatenated result.
     */
    String getResult();

    /**
     * The concatenation factory creates a concatenation strategy for concatenating values returned
     * by markers or marker-refs.
     */
    class Factory
    {
        /**
         * Creates a concatenation strategy for the given marker-ref that can be used to concatenate
         * the values of the markers referenced by the marker-ref. If the marker-ref itself
         * specifies a concatenation operation, it is used for creating the strategy, otherwise the
         * default strategy is used ({@link MarkerOperation#CONCAT}).
         *
         * @param marker             the marker-ref that will be concatenated.
         * @param defaultInputFormat the default format specifying how to morph the marker values
         *                           that will be concatenated.
         * @param defaultOutputFormat the default format specifying how to format the value of the
         *                           concatenated result.
         * @param language           the language of the text that will be concatenated.
         *
         * @return the newly created concatenation strategy.
         *
         * @throws FormatterException if the strategy cannot be created for the given marker-ref.
         */
        public ConcatStrategy create(AbstractMarkerRef marker, AbstractValueFormat defaultInputFormat,
                                     AbstractValueFormat defaultOutputFormat, Language language)
                throws FormatterException
        {
            // A marker-ref without an operation is treated as CONCAT.
            MarkerOperation operation = marker.getOperation();
            if (operation == null)
            {
                operation = MarkerOperation.CONCAT;
            }

            // Formats set on the marker-ref take precedence over the defaults passed in; see
            // getFormat.
            AbstractValueFormat inputFormat = marker.getInputFormat();
            AbstractValueFormat outputFormat = marker.getOutputFormat();
            switch (operation)
            {
                case SUM:
                {
                    // SUM receives the resolved input and output formats and the language.
                    return SumConcatStrategy.create(getFormat(inputFormat, defaultInputFormat),
                                                    getFormat(outputFormat, defaultOutputFormat), language);
                }

                case SCRIPT:
                {
                    // SCRIPT additionally receives the marker-ref's script. It is the only
                    // operation that uses it.
                    return new ScriptConcatStrategy(getFormat(inputFormat, defaultInputFormat),
                                                    getFormat(outputFormat, defaultOutputFormat), language,
                                                    marker.getScript());
                }

                // Any other operation, including CONCAT, uses simple concatenation. Formats and
                // language are ignored here.
                default:
                {
                    // Page and numbering refs are joined with ", ", e.g. "3, 5, 7". Other refs get
                    // a null delimiter.
                    String delimiter = (marker instanceof MarkerPageRef || marker instanceof MarkerNumberingRef)
                                                ? ", " : null;
                    return new SimpleConcatStrategy(delimiter);
                }
            }
        }

        /**
         * Returns the {@code format} value if it is not {@code null}, otherwise
         * the {@code defaultFormat} value.
         *
         * @param format        the format to use if not {@code null}.
         * @param defaultFormat the default format to use if {@code format} is {@code null}.
         *
         * @return the format value to use.
         */
        private AbstractValueFormat getFormat(AbstractValueFormat format, AbstractValueFormat defaultFormat)
        {
            // If both are null, the result is null.
            return (format != null)
                           ? format
                           : defaultFormat;
        }
    }
}
