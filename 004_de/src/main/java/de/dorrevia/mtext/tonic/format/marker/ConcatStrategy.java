package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;

/**
 * Strategy interface to process a list of provided string values.
 *
 */
public interface ConcatStrategy
{
    /**
     * Factory to create the concatenation strategy based on marker reference informations
     */
    Factory FACTORY = new Factory();

    /**
     * Appends the provided string value to allow provision of concatenation result.
     *
     * @param value the value to be appended
     * @param pos the position of the value in the list of all values to be appended
     * @param count the count of all expected values to be computed
     *
     * @throws FormatterException on failure
     */
    void append( String value, int pos, int count )
        throws FormatterException;

    /**
     * Returns the resulting string.
     */
    String getResult();


    /**
     * Factory to create concat strategy based on marker reference informations
     */
    class Factory
    {
        /**
         * Factory method to create specific strategy for marker loading
         *
         * @throws FormatterException on any failure
         */
        public ConcatStrategy create( AbstractMarkerRef marker, AbstractValueFormat defaultInputFormat, AbstractValueFormat defaultOutputFormat, Language language )
            throws FormatterException
        {
            ConcatStrategy strategy = null;

            MarkerOperation operation = marker.getOperation();
            // A marker without an operation is treated as plain concatenation.
            if( operation == null )
            {
                operation = MarkerOperation.CONCAT;
            }

            // The marker's own formats override the defaults passed in. Either one may be null.
            final AbstractValueFormat inputFormat = marker.getInputFormat();
            final AbstractValueFormat outputFormat = marker.getOutputFormat();
            switch( operation )
            {
                case SUM:
                    // Sum and script strategies get the resolved formats. Plain concatenation gets
                    // none.
                    strategy = SumConcatStrategy.create( getFormat( inputFormat, defaultInputFormat), getFormat( outputFormat, defaultOutputFormat), language );
                    break;

                case SCRIPT:
                    strategy = new ScriptConcatStrategy(getFormat( inputFormat, defaultInputFormat), getFormat( outputFormat, defaultOutputFormat ), language, marker.getScript() );
                    break;

                case CONCAT:
                // Any operation not listed above also falls back to plain concatenation.
                default:
                    // For other reference types the delimiter stays null and is passed to
                    // SimpleConcatStrategy as is.
                    String delimiter = null;
                    // page and numbering references are always separated by commas.
                    if( marker instanceof MarkerPageRef || marker instanceof MarkerNumberingRef )
                    {
                        delimiter = ", ";
                    }

                    strategy = new SimpleConcatStrategy( delimiter );
                    break;
            }

            return strategy;
        }

        /**
         * The marker format wins. The result is null only when both formats are null.
         */
        private AbstractValueFormat getFormat( AbstractValueFormat markerFormat, AbstractValueFormat defaultFormat )
        {
            if( markerFormat != null )
            {
                return markerFormat;
            }
            else
            {
                return defaultFormat;
            }
        }

    }
}
