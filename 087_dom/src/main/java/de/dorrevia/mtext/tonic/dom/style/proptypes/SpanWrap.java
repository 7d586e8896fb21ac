/*
 * Wrap setting for spans; isWrapped treats null the same as TRUE.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum SpanWrap
{
    TRUE, FALSE, CONTINUE ;
    
    public static boolean isWrapped(SpanWrap value) {
        return value == null || value == TRUE;
    }
}
