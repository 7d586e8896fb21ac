package de.dorrevia.mtext.fop.render.mtxm;

import de.dorrevia.mtext.fop.render.Generator;

import java.io.OutputStream;

/**
 * Generator for MTXM output.
 *
 */
public class MTXMGenerator extends Generator {

    /**
     * Constructs a generator writing to the given stream.
     *
     * @param stream the output stream
     */
    public MTXMGenerator(OutputStream stream)
    {
        // All writing comes from Generator; this type adds no behavior.
        super(stream);
    }
}
