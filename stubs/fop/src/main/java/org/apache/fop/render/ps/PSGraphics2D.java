package org.apache.fop.render.ps;

import java.awt.Graphics;

import org.apache.xmlgraphics.ps.PSGenerator;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the Graphics2D that paints on the PostScript output of a PostScript document handler, made by
 * PSDocumentHandler.createGraphics2D.
 */
public class PSGraphics2D extends org.apache.xmlgraphics.java2d.ps.PSGraphics2D {

    /** the document handler whose output is painted on */
    protected PSDocumentHandler documentHandler;

    /** the generator that resources used by the graphics are written to */
    protected PSGenerator resourceGen;

    /** the prefix of the names of those resources */
    protected String resourcePrefix;

    /**
     * @param textAsShapes true if text is painted as shapes
     * @param gen the generator that the graphics write to
     * @param resourceGen the generator that resources used by the graphics are written to
     * @param resourcePrefix the prefix of the names of those resources
     * @param documentHandler the document handler whose output is painted on
     */
    public PSGraphics2D(boolean textAsShapes, PSGenerator gen, PSGenerator resourceGen,
            String resourcePrefix, PSDocumentHandler documentHandler) {
        super(textAsShapes, gen);
        this.resourceGen = resourceGen;
        this.resourcePrefix = resourcePrefix;
        this.documentHandler = documentHandler;
    }

    /**
     * Constructor for creating copies.
     * @param g the parent graphics
     */
    public PSGraphics2D(PSGraphics2D g) {
        super(g);
        this.resourceGen = g.resourceGen;
        this.resourcePrefix = g.resourcePrefix;
        this.documentHandler = g.documentHandler;
    }

    /** {@inheritDoc} */
    public Graphics create() {
        preparePainting();
        return new PSGraphics2D(this);
    }
}
