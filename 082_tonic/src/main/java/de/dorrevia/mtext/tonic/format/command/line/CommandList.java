package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection;

import java.util.ArrayList;

/**
 * A list of {@link Command}s with generic type.
 * 
 * @param <T> The generic type.
 */
public class CommandList<T extends Command>extends ArrayList<T>implements CommandCollection<T> {
	private static final long serialVersionUID = 1L;

	public CommandList() {
	}

	/**
	 * Elements are copied from the source in its iteration order.
	 */
	public CommandList(CommandList c) {
		super(c);
	}

	/**
	 * Constructs a list from the given commands.
	 * @param commands A list of commands.
	 */
	public CommandList(T... commands) {
		// A null array leaves the list empty. Null elements inside the array are added as they
		// are.
		this();
		if (commands != null) {
			for (T command : commands) {
				add(command);
			}
		}
	}

	/**
	 * Both bounds are inclusive, so (2, 4) returns three commands. If rightIndex is below
	 * leftIndex the result is empty.
	 */
	public CommandList<T> getCommandsInRange(int leftIndex, int rightIndex) {
		return addCommandsInRange(leftIndex, rightIndex, new CommandList<T>());
	}

	/**
	 * The target list comes from the caller, so a subclass can return its own list type. Indices
	 * outside the list throw from get.
	 */
	protected CommandList<T> addCommandsInRange(int leftIndex, int rightIndex, CommandList<T> commandsInRange) {
		for (int i = leftIndex; i <= rightIndex; i++) {
			commandsInRange.add(get(i));
		}
		return commandsInRange;
	}

	/**
	 * Gets the first element of the list.
	 * @return The first element or null, if the list is empty.
	 */
	public T getFirst() {
		if (size() > 0) {
			return get(0);
		}
		return null;
	}

	public <C extends T> void addCommands(CommandList<C> source) {
		for (C command : source) {
			add(command);
		}
	}

	/**
	 * The index moves forward after each insert so the source keeps its order. Inserting [a, b] at
	 * 1 into [x, y] gives [x, a, b, y].
	 */
	public <C extends T> void addCommands(int index, CommandList<C> source) {
		for (C command : source) {
			add(index, command);
			index++;
		}
	}

	/**
	 * A list of {@link AbstractLineContributionCommand}s.
	 */
	public static class LineCommandCollection extends CommandList<AbstractLineContributionCommand> {
		private static final long serialVersionUID = 1L;

		/**
		 * Creates an empty list.
		 */
		public LineCommandCollection() {
		}

		/**
		 * Creates a list with the given commands.
		 * @param commands The commands for the list.
		 */
		public LineCommandCollection(AbstractLineContributionCommand... commands) {
			this();
			if (commands != null) {
				for (AbstractLineContributionCommand command : commands) {
					add(command);
				}
			}
		}

		@Override
		public CommandList<AbstractLineContributionCommand> getCommandsInRange(int leftIndex, int rightIndex) {
			return addCommandsInRange(leftIndex, rightIndex, new LineCommandCollection());
		}

		/**
		 * Gets the total width of all aggregated commands.
		 * @return The total width.
		 */
		public int getCommandsOverallWidth() {
			int result = 0;
			for (int i = 0; i < size(); i++) {
				AbstractLineContributionCommand item = get(i);
				result += item.getOverallBlockWidth();
			}
			return result;
		}

		/**
		 * Removes all expired commands from the list.
		 */
		public void removeExpired() {
			// Walks backwards so that removing an element never shifts an index not yet visited.
			for (int i = size() - 1; i >= 0; i--) {
				if (get(i).isExpired()) {
					remove(i);
				}
			}
		}

		/**
		 * Merges the spacing operators of all commands into one set of operators.
		 * @return The merged spacing operators.
		 */
		public HorizontalSpacingOperators mergeSpacingOperators() {
			// On an empty list the range is (0, -1), the loop never runs, and an empty operator
			// set is returned.
			return mergeSpacingOperators(0, size() - 1);
		}

		private HorizontalSpacingOperators mergeSpacingOperators(int leftIndex, int rightIndex) {
			HorizontalSpacingOperators operatorsInRange = new HorizontalSpacingOperators();
			// Every command merges into the same operator object, in list order.
			for (int i = leftIndex; i <= rightIndex; i++) {
				AbstractLineContributionCommand item = get(i);
				item.mergeSpacingOperators(operatorsInRange);
			}
			return operatorsInRange;
		}
	}
}
