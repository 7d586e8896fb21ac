package de.dorrevia.mtext.afpbox.tools.extracttext;

import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;

import java.io.IOException;

//
// Receives the positioned characters found by the AFPExtractPositionedTextWorker.
//

public interface AFPExtractPositionedTextHandler
    {
    void beginNamedPageGroup(String groupName) throws IOException;

    void endNamedPageGroup() throws IOException;

    void beginPage(String pageName) throws IOException;

    void endPage() throws IOException;

    /**
     * Called when the inline rotation of the following glyphs changes.
     */
    void setTextRotation(AFPRotation inlineRotation) throws IOException;

    /**
     * A glyph with the characters it stands for.
     */
    void glyph(char[] chars, AFPPositionedGlyph glyph) throws IOException;

    /**
     * A gap between two glyphs on the same line that is wide enough to count as a space.
     */
    void space() throws IOException;

    /**
     * The next glyph starts a new line.
     */
    void newLine() throws IOException;

    void close() throws IOException;
    }
