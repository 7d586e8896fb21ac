/*
 * A transparency flag that figures may use, as Arc does, to accept hits only near their outline.
 */
package de.dorrevia.mtext.workbench.forms.figures;

public interface ITransparentFigure
{
    void setTransparent(boolean transparent);

    boolean isTransparent();
}
