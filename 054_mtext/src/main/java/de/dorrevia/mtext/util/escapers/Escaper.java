/*
 * Declares two escape operations, one taking a String, one an Appendable.
 */
package de.dorrevia.mtext.util.escapers;

/**
 * General escaper interface.
 *
 */
public interface Escaper {
  public String escape(String value);
  public Appendable escape(Appendable output);
}
