/*
 * Parsed-triplet type that carries no content; UnparsableTripletAdapter displays it as an error
 * node.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

public class UnparsableTriplet extends AbstractParsedTriplet
  {
    public UnparsableTriplet()
    {
      super(0);
    }

    /**
     * Returns null because this triplet has no raw content bytes to produce.
     */
    protected byte[] makeRawTripletContent(TripletContext triplestContext) throws AFPException
    {
      return null;
    }
  }
