package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.format.render.IFPainterFeatureInfo;
import de.dorrevia.mtext.format.render.IFPainterProtectedBlank;
import de.dorrevia.mtext.format.render.IFPainterProtectedTab;

import java.util.Arrays;
import java.util.Collection;

import org.apache.fop.render.intermediate.IFCachingPainter;
import org.apache.fop.render.intermediate.IFContentHidingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter;
import org.apache.fop.render.intermediate.util.AbstractDelegatingIFPainter;

/**
 * Painter that forwards all calls to a set of delegate painters.
 */
public class DelegatingIFPainter extends AbstractDelegatingIFPainter
   implements IFPainter, IFTextWidthAwarePainter, IFPainterFeatureInfo, IFContentHidingPainter, IFCachingPainter, IFHyperlinkPainter
{
  public DelegatingIFPainter(IFPainter... painters)
  {
    super(painters);
  }

  public DelegatingIFPainter(Collection<IFPainter> painters)
  {
    super(painters);

  }

  /**
   * Only non-caching delegates receive the text; caching painters are not called here.
   */
  public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text) throws IFException
  {
    for (IFPainter painter : getNoncachingPainters())
    {
      String painterText = text;
      int[] painterDx = dx;
      // Painters without IFPainterProtectedBlank get each protected-blank character as a plain
      // space.
      if (!(painter instanceof IFPainterProtectedBlank))
      {
        char protectedBlank = '\uf020';
        painterText = painterText.replace(protectedBlank, ' ');
      }
      // Painters without IFPainterProtectedTab get the text with every tab removed, not replaced.
      // The dx entries of removed tabs are merged into the following glyph.
      if (!(painter instanceof IFPainterProtectedTab))
      {
        int pos = painterText.indexOf('\t');
        if (pos > -1)
        {
          painterDx = removeTabOffsets(painterText, dx);
          painterText = painterText.replace(String.valueOf('\t'), "");
        }
      }
      painter.drawText(x, y, letterSpacing, wordSpacing, painterDx, painterText);
    }
  }

  private static int[] removeTabOffsets(String text, int[] dx)
  {
    if (dx == null)
    {
      return null;
    }
    int[] result = new int[dx.length];
    int count = 0;
    int carry = 0;
    for (int i = 0; i < dx.length; i++)
    {
      if (i < text.length() && text.charAt(i) == '\t')
      {
        carry += dx[i];
      }
      else
      {
        result[count++] = dx[i] + carry;
        carry = 0;
      }
    }
    return Arrays.copyOf(result, count);
  }

  /**
   * returns true if one or more delegate painter instances is feature info about unsupported features
   * and the requested feature is unsupported.
   *
   * @param feature the feature id
   * @return true if a delegate reports the feature as unsupported
   */
  public boolean isUnsupportedFeature(Feature feature)
  {
    // Stops at the first delegate that reports the feature as unsupported. Delegates without
    // IFPainterFeatureInfo count as supporting it, so no delegates means false.
    for (IFPainter painter : getPainters())
    {
      if (painter instanceof IFPainterFeatureInfo)
      {
        IFPainterFeatureInfo info = (IFPainterFeatureInfo) painter;
        if (info.isUnsupportedFeature(feature))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * returns true if one or more delegate painter instances is feature info about unsupported features
   * and the requested feature is unsupported.
   *
   * @param feature       the feature id
   * @param exchangeParam optional exchange param
   * @return true if a delegate reports the feature as unsupported
   */
  public boolean isUnsupportedFeature(Feature feature, Object exchangeParam)
  {
    // Same rule as the single-argument form, with exchangeParam passed to each delegate unchanged.
    for (IFPainter painter : getPainters())
    {
      if (painter instanceof IFPainterFeatureInfo)
      {
        IFPainterFeatureInfo info = (IFPainterFeatureInfo) painter;
        if (info.isUnsupportedFeature(feature, exchangeParam))
        {
          return true;
        }
      }
    }
    return false;
  }
}
