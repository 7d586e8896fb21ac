package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.workbench.common.syntax.AtomElsSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BlockCommandSyntax;
import de.dorrevia.mtext.workbench.common.syntax.EnhancedConditionSyntax;

import java.util.List;

/**
 * Block object representing the else block of a condition. 
 */
public class ConditionElseBlockObject extends AbstractConditionBlockObject {


	/**
	 * Creates an else block object wrapping the given syntax element.
	 * @param syntax The syntax element to be wrapped by this object.
	 */
	public ConditionElseBlockObject(BlockCommandSyntax syntax) {
		super(syntax);
	}

	/**
	 * Returns the first source code line defined by this model object.
	 * @return ISourceCodeLine line containing the ELS command, or null if there is none.
	 */
	public ISourceCodeLine getStartingSourceLine() {
		
		// The wrapped element's parent must be an EnhancedConditionSyntax, or this cast fails.
		final EnhancedConditionSyntax enhancedConditionSyntax = ((EnhancedConditionSyntax) getElement().getParent());
		AtomElsSyntax els = enhancedConditionSyntax.getElsSyntax();
		
		if (els != null) {
			ISourceSnippet snippet = els.getSnippet();
			return snippet.get(els.getTag());
		}
		return null;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateSourceCodePosition() {
		final EnhancedConditionSyntax enhancedConditionSyntax = ((EnhancedConditionSyntax) getElement().getParent());
		AtomElsSyntax els = enhancedConditionSyntax.getElsSyntax();
		
		if (els != null) {
			
			// move the ELS command
			final AbstractDesignerObject parent= getParent();
			if (parent != null) {
				final List<AbstractDesignerObject> children= parent.getChildren();
				final int position= children.indexOf(this);
				// The ELS command goes after the previous sibling's source. The first child goes
				// before the second sibling instead, and an only child goes to the beginning of
				// the parent. If this block is not among the children, indexOf gives -1 and the
				// first-position branches apply.
				if (position > 0)
					parent.moveSourceCodeAfter(els, children.get(position - 1).getElement());
				else if (children.size() > 1)
					parent.moveSourceCodeBefore(els, children.get(1).getElement());
				else
					parent.moveSourceCodeOnBeginning(els);
			}
			
		} else {
		
			// Without an ELS command the default positioning is used.
			super.updateSourceCodePosition();
		}
	}	
	
	/**
	 * Does nothing for else-blocks as they don't have other values than ELS.
	 */
	public void copyFrom(AbstractDesignerObject other) {
		// Do nothing; other then ELS there is nothing that can be copied here.
	}
}
