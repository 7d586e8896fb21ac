/*
 * Wraps a protection mark from the model in an invisible, renderable view that carries an info
 * text view, and answers which kind of mark it holds by testing the mark's runtime type with
 * instanceof.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ProtectionMark;
import de.dorrevia.mtext.editor.model.ProtectionMarkEnd;
import de.dorrevia.mtext.editor.model.ProtectionMarkStart;

public class ProtectionMarkView extends InvisibleView implements Renderable
{
    private ProtectionMark mProtectionMark;
    
    public ProtectionMarkView(ViewFactory factory, ProtectionMark protectionMark)
    {
        // The info text is an empty string; a visible mark gets a modified copy of its own font,
        // and an invisible mark keeps its font unchanged.
        super(protectionMark, new InfoTextView(
            factory,
            new String(new char[] {}),
            protectionMark.isVisible() ? 
                protectionMark.getFont().getModified("Arial", "Arial", "ARIAL", 9.0, 180, 0, Color.BLACK, null, 0, 4095, null, null) : 
                protectionMark.getFont()
        ));
        
        mProtectionMark = protectionMark;
    }
    
    /**
     * Delegates to the wrapped mark, so the text shown depends on the model class.
     */
    public String toString()
    {
        return mProtectionMark.toString();
    }

    public boolean isModelEndMark()
    {
        return mProtectionMark instanceof ModelEndMark;
    }
    
    public boolean isProtectionStartMark()
    {
        return mProtectionMark instanceof ProtectionMarkStart;
    }
    
    public boolean isProtectionEndMark()
    {
        return mProtectionMark instanceof ProtectionMarkEnd;
    }
}
