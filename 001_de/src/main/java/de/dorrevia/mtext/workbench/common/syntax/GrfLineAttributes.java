package de.dorrevia.mtext.workbench.common.syntax;

/**
 * Holds the line color and line style syntax elements of a shape.
 */
public class GrfLineAttributes
{
  /**
   * Both values are stored exactly as passed, including null, and never change afterwards.
   */
  private final AtomGrfRgbCmykSyntax mLineColor;
  private final AtomGrfLnaSyntax mLineStyle;
  
  public GrfLineAttributes(AtomGrfRgbCmykSyntax lineColor,AtomGrfLnaSyntax lineStyle)
  {
      mLineColor=lineColor;
      mLineStyle=lineStyle;
   }
   
   public AtomGrfRgbCmykSyntax getLineColor()
   {
      return mLineColor;
   }
   
   public AtomGrfLnaSyntax getLineStyle()
   {
      return mLineStyle;
   }
}
