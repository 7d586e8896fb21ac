/*
 * Holds constants shared by the AFP image code: the paint-context flag bits, the hints key, and
 * the color manager that AFPImageContextUtils passes in when it builds paint contexts.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;

public class AFPImageConstants
    {
    /*
    Bit flags in paint context.
     */
    public static final int FLAG_MTEXT = 1<<31;


    public static final String KEY_HINTS = "MTEXT_Hints";

    public static final AFPColorManager COLOR_MANAGER = DefaultAFPColorManager.INSTANCE;

    /**
     * Both the shared resource context and each paint context are created with this flag set.
     */
    public static final int PAINT_CONTEXT_FLAGS = FLAG_MTEXT;

    private
    AFPImageConstants() { }
    }
