package de.dorrevia.mtext.format.render;

import de.dorrevia.mtext.editor.model.FontManager;

import java.awt.Rectangle;

import org.apache.fop.fonts.FontInfo;

/**
 * <p>
 * Schnittstelle für die Zeichenobjekte in der Analyse des LineWrapper. AlignedObject baut
 * darauf auf, dass einfach an den erzeugten View kommentare transportiert werden können, die
 * vom IFBuilder in Objekte umgewandelt werden, die intern in den Painter-Aufrufen des
 * Intermediate Formats übergeben werden.
 * </p>
 */
public interface AlignedImageObject {

    /**
     * Erzeugt das vom Objekt verursachte Rechteck für die Zeichendarstellung.
     */
    public Rectangle getBounds(FontManager fontManager, FontInfo fontInfo);

}
