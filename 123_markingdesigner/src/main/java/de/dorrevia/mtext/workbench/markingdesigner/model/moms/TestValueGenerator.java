/*
 * Generates a sample marking value for a MarkingWrapper and maps positions in that value back to
 * the commands that wrote them. It acts as the CommandExampleValueProvider for
 * CommandExampleValueGenerator, answering per-command lookups from the wrapper tree, while
 * MarkingValueGenerator builds the bytes. The constructor copies the top-level command wrappers
 * into a list in their order. Position queries read that list and return results only after a
 * successful generateValue, which is tracked by mGenerated.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.marking.MarkingValueGenerator;
import de.dorrevia.moms.configuration.extension.stack.marking.MarkingValueGeneratorException;
import de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor.CommandExampleValue;
import de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor.CommandExampleValueGenerator;
import de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor.CommandExampleValueProvider;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestValueGenerator implements CommandExampleValueProvider {

  private MarkingWrapper mMarkingWrapper;

  /**
   * Holds the top-level command wrappers in the order they had at construction; nested wrappers
   * from getCommands are not added, and later changes to the marking do not appear here.
   */
  private List<CommandWrapper> mCommandFlatList;

  /**
   * True only when the most recent generateValue succeeded; each call resets it first.
   */
  private boolean mGenerated;

  /**
   * markingWrapper must be non-null, because getCommandWrappers is called on it at once.
   */
  public TestValueGenerator(MarkingWrapper markingWrapper) {
    this.mCommandFlatList = new ArrayList<CommandWrapper>();
    this.mGenerated = false;
    this.mMarkingWrapper = markingWrapper;
    buildList(this.mMarkingWrapper.getCommandWrappers(), this.mCommandFlatList);
  }

  private void buildList(List<CommandWrapper> commandWrappers, List<CommandWrapper> flatList) {
    if (commandWrappers != null) {
      for (CommandWrapper wrapper : commandWrappers) {
        flatList.add(wrapper);
      }
    }
  }

  /**
   * Searches the whole wrapper tree rather than the flat list and returns null when no wrapper
   * holds the command.
   */
  public CommandExampleValue getCommandValue(Command command) {
    CommandWrapper commandWrapper = findCommandWrapper(this.mMarkingWrapper.getCommandWrappers(), command);
    if (commandWrapper == null) {
      return null;
    }

    return new CommandExampleValue(commandWrapper.getValue(), commandWrapper.getValueType());
  }

  /**
   * Depth-first and pre-order: a wrapper is tested before its children, and the first wrapper
   * whose command equals the argument wins.
   */
  private CommandWrapper findCommandWrapper(List<CommandWrapper> wrappers, Command command) {
    if (command == null || wrappers == null) {
      return null;
    }

    for (CommandWrapper wrapper : wrappers) {
      if (command.equals(wrapper.getCommand())) {
        return wrapper;
      }
      CommandWrapper foundWrapper = findCommandWrapper(wrapper.getCommands(), command);
      if (foundWrapper != null) {
        return foundWrapper;
      }
    }
    return null;
  }

  /**
   * An empty or missing marking yields a TestValue with null bytes, which then falls back to its
   * default value, and mGenerated stays false.
   */
  public TestValue generateValue(boolean showErrorMessage) {
    this.mGenerated = false;
    if (this.mMarkingWrapper == null || this.mMarkingWrapper.getCommandWrappers().isEmpty()) {
      return new TestValue(this.mMarkingWrapper);
    }

    CommandExampleValueGenerator commandExampleValueGenerator = new CommandExampleValueGenerator(this);
    MarkingValueGenerator markingValueGenerator = new MarkingValueGenerator();
    byte[] value;
    try {
      value = markingValueGenerator.generateMarkingValue(this.mMarkingWrapper.getMarking(),
          commandExampleValueGenerator);
      this.mGenerated = true;
      return new TestValue(this.mMarkingWrapper, value);
    } catch (MarkingValueGeneratorException x) {
      // The error dialog and the log entry both happen only when showErrorMessage is true; either
      // way the method returns null.
      if (showErrorMessage) {
        // Falls back to the localized generic message when the exception has none, and appends the
        // cause's message after a blank line.
        String errorMessage = (StringUtilities.isEmpty(x.getLocalizedMessage())) ? Messages
            .getString("TestValueDialog.ErrorGeneratingTestValue") : x.getLocalizedMessage();
        if (x.getCause() != null) {
          errorMessage = errorMessage + "\n\n" + x.getCause().getMessage();
        }

        CommonPlugin.errorMessage(getClass(), null, Messages.getString("TestValueDialog.Error"),
            errorMessage, x.getCause());

        CommonPlugin.logError(this.getClass(), "Error generating marking test value", x);
      }
    }

    return null;
  }

  /**
   * Returns the positions of the given command that are not overwritten by
   * a following command, or an empty list if no value has been generated.
   */
  public List<Integer> getCommandPositions(CommandWrapper commandWrapper) {
    // indexOf compares by equals, so a wrapper that is not in the top-level list gets an empty
    // result.
    int wrapperIndex = this.mCommandFlatList.indexOf(commandWrapper);

    if (!this.mGenerated || wrapperIndex < 0) {
      return Collections.EMPTY_LIST;
    }

    List<Integer> commandPositions = new ArrayList<Integer>();

    // Example: a command at position 3 with length 4 covers 3 to 6; a later command at position 5
    // with length 3 removes 5, 6 and 7, leaving [3, 4].
    int startPos = commandWrapper.getCommand().getPosition();
    int endPos = startPos + commandWrapper.getCommand().getLength();
    for (int i = startPos; i < endPos; i++) {
      commandPositions.add(i);
    }

    // Only commands that come later in the list override this one, because later commands write
    // over earlier ones in the generated value.
    for (int i = wrapperIndex + 1; i < this.mCommandFlatList.size(); i++) {
      Command tempCommand = this.mCommandFlatList.get(i).getCommand();

      startPos = tempCommand.getPosition();
      endPos = startPos + tempCommand.getLength();
      for (int j = startPos; j < endPos; j++) {
        commandPositions.remove(Integer.valueOf(j));
      }
    }

    return commandPositions;
  }

  /**
   * Returns null for an empty or inverted selection and otherwise the commands that own at least
   * one selected position, in list order.
   */
  public List<CommandWrapper> getComandsBySelection(int selectionStart, int selectionEnd) {
    if (selectionEnd <= selectionStart) {
      return null;
    }
    List<CommandWrapper> comandList = new ArrayList<CommandWrapper>();

    List<Integer> selectPositions = new ArrayList<Integer>();

    for (int i = selectionStart; i < selectionEnd; i++) {
      // The selection is zero-based and end-exclusive, while command positions start at 1; for
      // example, selection 2 to 5 becomes positions 3, 4 and 5.
      selectPositions.add(i + 1);
    }

    for (CommandWrapper wrapper : this.mCommandFlatList) {
      List<Integer> commandPositions = getCommandPositions(wrapper);
      // removeAll returns true when this command owns any selected position and also removes those
      // positions, so no later command can claim them.
      if (selectPositions.removeAll(commandPositions)) {
        comandList.add(wrapper);
      }
      // Stops once every selected position has an owner, which skips the position work for the
      // remaining commands.
      if (selectPositions.isEmpty()) {
        break;
      }
    }

    return comandList;
  }
}
