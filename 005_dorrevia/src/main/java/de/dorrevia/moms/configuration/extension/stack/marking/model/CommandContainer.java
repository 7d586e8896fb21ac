/*
 * A command that holds an ordered list of child commands, which may themselves be containers.
 * inherit merges a parent container into this one by child name. copyOf and copyTo call each other
 * to build deep copies level by level.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Command extension for grouping commands.
 */
public class CommandContainer extends Command {
    private static final long serialVersionUID = 1L;

    /**
     * Child commands in order. The list starts empty, but setCommands may replace it with any
     * list, including null.
     */
    private List<Command> commands = new ArrayList<Command>();


    @Override
    public void inherit(Command parentCommand) {
        // The parent must also be a CommandContainer, or this cast throws ClassCastException.
        CommandContainer parentCommandContainer = (CommandContainer) parentCommand;

        super.inherit(parentCommandContainer);

        // Children are matched by name. A match inherits recursively, and a missing child is
        // deep-copied and appended. For example, own [A] and parent [A, B] give [A, copy of B].
        for (int i = 0; i < parentCommandContainer.getCommands().size(); i++) {
            Command command = getCommandByName(parentCommandContainer.getCommands().get(i).getName());
            if (command == null) {
                command = copyOf(parentCommandContainer.getCommands().get(i));
                commands.add(command);
            } else {
                command.inherit(parentCommandContainer.getCommands().get(i));
            }
        }
    }


    /**
     * Gets a command by name.
     *
     * @param name name
     * @return command (or <code>null</code>)
     */
    private Command getCommandByName(String name) {
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).getName().equals(name)) {
                return commands.get(i);
            }
        }
        return null;
    }

    /**
     * Copies itself to given command container.
     *
     * @param commandContainer command container
     */
    public void copyTo(CommandContainer commandContainer) {
        super.copyTo(commandContainer);

        // Copies are appended, so a target that already holds commands keeps them ahead of the
        // copies.
        for (Command command : commands) {
            Command copiedCommand = copyOf(command);
            commandContainer.commands.add(copiedCommand);
        }
    }

    /**
     * Creates a copy of the given command, keeping nested command containers.
     *
     * @param source command to copy
     * @return copied command
     */
    static Command copyOf(Command source) {
        // Containers are tested first so that the copy is again a container, with its own freshly
        // copied children.
        if (source instanceof CommandContainer) {
            CommandContainer copy = new CommandContainer();
            ((CommandContainer) source).copyTo(copy);
            return copy;
        }
        Command copy = new Command();
        source.copyTo(copy);
        return copy;
    }

    /** GETTER / SETTER */

    public List<Command> getCommands() {
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }


    @Override
    public String toString() {
        return "CommandContainer: " + super.toString() +
                ", commands: " + (commands != null ? commands.toString() : "null");
    }
}
