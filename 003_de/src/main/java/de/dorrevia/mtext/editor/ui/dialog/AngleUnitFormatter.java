/*
 * Swing text formatter that turns typed text into an AngleUnit through AngleUnit.parse, keeping
 * DefaultFormatter's inherited behaviour for everything else.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.AngleUnit;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

public class AngleUnitFormatter extends DefaultFormatter
{

    private static final long serialVersionUID = -1793201403914187865L;

    @Override
    public Object stringToValue(String string) throws ParseException
    {
        AngleUnit unit = AngleUnit.parse(string);
        return unit;
    }
}
