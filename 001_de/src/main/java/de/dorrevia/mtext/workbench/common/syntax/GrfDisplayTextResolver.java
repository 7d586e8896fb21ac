/*
 * Contract for turning an atom type code and atom text into display text.
 */
package de.dorrevia.mtext.workbench.common.syntax;

public interface GrfDisplayTextResolver {

    public String resolveText(int atomType, String atomText);
}
