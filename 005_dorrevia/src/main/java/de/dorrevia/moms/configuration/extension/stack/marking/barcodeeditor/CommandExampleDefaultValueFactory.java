package de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;

/**
 * Created by reflection from a command's factory class name, so it needs a public no-argument
 * constructor.
 */
public interface CommandExampleDefaultValueFactory
{
    /**
     * Liefert für ein Kommando den Vorgabewert.
     * Der Vorgabewert ist der Text, welcher in der Vorschau für das immer variable Kommando angezeigt wird.
     * 
     * @param command Kommando
     * @return Vorgabewert für das Kommando
     */
    CommandExampleValue newInstance(Command command);
}
