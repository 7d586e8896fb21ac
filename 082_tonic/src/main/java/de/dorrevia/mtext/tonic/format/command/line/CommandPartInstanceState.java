package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;

/**
 * Maintains state information for process of commands with begin and end indices and current instance. Commands will be processed in left-to-right order, so the
 * end index is sufficient for tracking the process.
 */
public class CommandPartInstanceState {

	private final TonicFormatter mFormatter;
	private final PartInstancePath mOriginalInstancePath;
	private AbstractPartInstance<?> mOriginalInstance;
	private AbstractPartInstance<?> mCurrentInstance;
	/**
	 * mLevel counts nested push calls, and only level 1 counts as a new command. mCommandIndex
	 * counts those top-level pushes.
	 */
	private int mCommandsCount, mCommandIndex, mLevel;

	/**
	 * Creates state by either setting current instance and instance path initially or from initially current instance and instance path from context.
	 * 
	 * @param formatter That formatter to change current formatter path for, may be <code>null</code>.
	 * @param commands The commands container.
	 */
	public CommandPartInstanceState(TonicFormatter formatter, List<? extends LineContributionCommand> commands) {
		mFormatter = formatter;
		mOriginalInstancePath = formatter == null ? null : formatter.getCurrentInstancePath();
		// If the context holds no path, the original and current instance both stay null.
		PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
		if (partInstancePath != null) {
			mOriginalInstance = (AbstractPartInstance<?>) partInstancePath.getCurrent();
			mCurrentInstance = mOriginalInstance;
		}
		// The count is taken once, so commands added later are not tracked by pop.
		mCommandsCount = commands.size();
	}

	/**
	 * Before processing a command or equivalent block the instance bounds should be set.
	 * 
	 * @param command The command.
	 * @return Whether instance path of formatter and context path was changed.
	 */
	public boolean push(AbstractLineContributionCommand<?, ?> command) {
		++mLevel;
		if (mLevel == 1) {
			++mCommandIndex;
			AbstractPartInstance<?> instance = command.getSpanContext().getFormatPosition().getInstance();
			if (instance != mCurrentInstance) {
				// The previous instance is left first, so this state has at most one path pushed
				// at a time.
				popInstance();
				if (instance != null) {
					// Returning to the original instance needs no push, because popInstance has
					// already restored its path.
					if (instance != mOriginalInstance) {
						PartInstancePath instancePath = new PartInstancePath(instance);
						if (mFormatter != null) {
							mFormatter.setCurrentInstancePath(instancePath);
						}
						ContextRegistry.getInstance().push(PartInstancePath.class, instancePath);
					}
					mCurrentInstance = instance;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * After processing a command or equivalent block the instance path should be restored.
	 * 
	 * @param command The command.
	 */
	public void pop(AbstractLineContributionCommand<?, ?> command) {
		--mLevel;
		// The path is restored only after the last top-level command. Consecutive commands with
		// the same instance keep it without a pop and push.
		if (mLevel == 0 && mCommandIndex == mCommandsCount) {
			popInstance();
		}
	}

	private void popInstance() {
		// Pops only when a path was pushed, which keeps the context stack balanced.
		if (mCurrentInstance != mOriginalInstance) {
			ContextRegistry.getInstance().pop(PartInstancePath.class);
			mCurrentInstance = mOriginalInstance;
			if (mFormatter != null) {
				mFormatter.setCurrentInstancePath(mOriginalInstancePath);
			}
		}
	}
}
