/*
 * Single no-argument callback telling a listener that a marker full reformat was suppressed.
 */
package de.dorrevia.mtext.tonic.dom.marker;

public interface MarkerFullReformatSuppressedListener
{
    public void onMarkerFullReformatSuppressed();
}
