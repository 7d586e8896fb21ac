package de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;

/**
 * When the result is null or its value is null or empty, the generator produces a CommandValue
 * without data.
 */
public interface CommandExampleValueProvider
{
    /**
     * Liefert für ein Kommando den Vorgabewert.
     * Der Vorgabewert ist der Text, welcher in der Vorschau für das immer variable Kommando angezeigt wird.
     * 
     * @param command Kommando
     * @return Vorgabewert für das Kommando
     */
    CommandExampleValue getCommandValue(Command command);
}
