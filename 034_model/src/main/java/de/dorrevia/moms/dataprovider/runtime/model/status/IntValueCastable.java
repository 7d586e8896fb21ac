package de.dorrevia.moms.dataprovider.runtime.model.status;

/**
 * The implementing status classes base equals, hashCode and ordering on this value.
 */
public interface IntValueCastable
{
  /**
   * Liefert einen integer-Wert, der den enum-Typ repr&auml;sentiert
   */
  public abstract int toInt();
}
