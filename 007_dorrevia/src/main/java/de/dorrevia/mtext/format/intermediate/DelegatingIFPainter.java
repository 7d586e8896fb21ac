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

public class DelegatingIFPainter extends AbstractDelegatingIFPainter implements IFPainter, IFTextWidthAwarePainter,
                                                     IFPainterFeatureInfo, IFContentHidingPainter, IFCachingPainter,
                                                     IFHyperlinkPainter {

    public DelegatingIFPainter(IFPainter... painters) {
        super(painters);
    }

    public DelegatingIFPainter(Collection<IFPainter> painters) {
        super(painters);
    }
    
    @Override
    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text) throws IFException {
        // Each painter starts from the original text and dx; rewriting produces new values, so one
        // painter's adjustment never reaches the next.
        for (IFPainter painter : getNoncachingPainters()) {
            String painterText = text;
            int[] painterDx = dx;
            // ACC: Protection of blanks (and tabs)
            if (!(painter instanceof IFPainterProtectedBlank)) {
                painterText = painterText.replace('\uf020', ' ');
            }
            if (!(painter instanceof IFPainterProtectedTab)) {
                // A painter without IFPainterProtectedTab gets all tab characters removed. The dx
                // entries of removed tabs are merged into the following glyph.
                int pos = painterText.indexOf('\t');
                // The dx array is rewritten only when a tab is present, so tab-free text keeps the
                // original array.
                if( pos > -1 ){
                    painterDx = removeTabOffsets(painterText, dx);
                    painterText = painterText.replace(String.valueOf('\t'), "");
                }
            }
            painter.drawText(x, y, letterSpacing, wordSpacing, painterDx, painterText);
        }
    }

    /**
     * Walks dx by index against text positions and carries each tab's offset into the next kept
     * entry. Example: text "a\tb" with dx {10, 20, 30} gives {10, 50}. Entries beyond the text
     * length are kept as they are, and a carry left by trailing tabs is dropped.
     */
    private static int[] removeTabOffsets(String text, int[] dx) {
        if (dx == null) {
            return null;
        }
        int[] result = new int[dx.length];
        int count = 0;
        int carry = 0;
        for (int i = 0; i < dx.length; i++) {
            if (i < text.length() && text.charAt(i) == '\t') {
                carry += dx[i];
            } else {
                result[count++] = dx[i] + carry;
                carry = 0;
            }
        }
        return Arrays.copyOf(result, count);
    }

    @Override
    public boolean isUnsupportedFeature(Feature feature) {
        // Painters without IFPainterFeatureInfo never mark a feature unsupported; one delegate
        // that does is enough.
        for (IFPainter painter : getPainters()) {
            if (painter instanceof IFPainterFeatureInfo && ((IFPainterFeatureInfo) painter).isUnsupportedFeature(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUnsupportedFeature(Feature feature, Object fontData) {
        for (IFPainter painter : getPainters()) {
            if (painter instanceof IFPainterFeatureInfo && ((IFPainterFeatureInfo) painter).isUnsupportedFeature(feature, fontData)) {
                return true;
            }
        }
        return false;
    }
}
