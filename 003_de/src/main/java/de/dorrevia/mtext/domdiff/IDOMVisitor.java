/*
 * Receives DOMWalker's begin and end tags in document order, then a single finish call.
 */
package de.dorrevia.mtext.domdiff;

import de.dorrevia.mtext.domdiff.string.MTextElementTag;

public interface IDOMVisitor
{
  void beginElement(MTextElementTag elementTag);
  
  void endElement(MTextElementTag elementTag);
  
  void finish();
}
