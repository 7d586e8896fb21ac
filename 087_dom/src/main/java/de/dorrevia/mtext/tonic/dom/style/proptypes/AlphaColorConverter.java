/*
 * A ColorConverter whose constructor passes true to its superclass.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class AlphaColorConverter extends ColorConverter {

    public AlphaColorConverter() {
        super( true);
    }

}
