/*
 * Writes a symbol as one .GRF .SYM line after the base attributes: the type name, the center as
 * y/x, then the half height and half width.
 */
package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.Constants;

public class SymbolSerializer extends RectangleSerializer {
    
    /**
     * @see de.dorrevia.mtext.editor.model.graf.AttributedGrafObjectSerializer#serialize(MGrafSerializer, GrafObject)
     */
    public void serialize(final MGrafSerializer mgrafSerializer, final GrafObject element)
            throws MGrafSerializationFailedException {
        super.serialize(mgrafSerializer, element);
        final Symbol sym = (Symbol) element;
        // For x1=0 and x2=1000 the center x is 500. Integer division rounds odd spans down, so a
        // span of 1001 also gives 500.
        String line = centerPositionToMTextString(sym);
        // block size as half height / half width
        line += " "
                + Constants.twipsToMGraf((sym.y2() - sym.y1()) / 2) + "/" + Constants.twipsToMGraf((sym.x2() - sym.x1()) / 2);
        // getName yields the four-letter code that SymbolType.getByName reads back.
        line = ".GRF .SYM " + sym.getSymbolType().getName() + " " + line;
        mgrafSerializer.addLine(line);
    }

}
