package de.dorrevia.mtext.fop.render.ps;

import de.dorrevia.mtext.fop.render.AliasImageResourceMapper;

/**
 * Maps images to the aliases under which the PostScript output calls them (GetTiff) instead of
 * embedding them, from the "alias" attribute of the renderer's image resources.
 */
public class PSAliasImageResourceMapper extends AliasImageResourceMapper {
}
