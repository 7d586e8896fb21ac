/*
 * Declares the getter for the DIRECTION property of BidiProperties.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;

/**
 * Properties controlling the bidirectional settings.
 */
public interface BidiPropertyGroup 
extends PropertyGroup
{
  public TextDirection getDirection();
}
