/*
 * Soft-font metrics plus a factory for the matching kind of character definition.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontMetrics;

public interface PCLSoftFontImplementation extends PCLSoftFontMetrics {

    PCLCharacterDefinition newCharacterDefinition();
}
