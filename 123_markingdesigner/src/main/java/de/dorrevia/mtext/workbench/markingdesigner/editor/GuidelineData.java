/*
 * Guideline state holding a position and a type, with a text form of type name and position.
 */
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

public class GuidelineData extends AbstractGuidelineData {

    public GuidelineData(int position, GuidelineType type)
    {
        super();
        mPosition = position;
        mType = type;
    }

    public String toString()
    {
        // Type name and position joined by a semicolon, e.g. VERTICAL;120.
        String result = mType.name()+";"+mPosition;
        return result;
    }
}
