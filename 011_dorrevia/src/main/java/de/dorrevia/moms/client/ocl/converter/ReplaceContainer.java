package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.client.ocl.model.ReplaceCmd;
import de.dorrevia.moms.controljob.model.Replace;
import de.dorrevia.moms.documentprocessor.operation.replace.ReplaceMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Replace operation container.</p>
 * 
 *
 */
public class ReplaceContainer extends StatusContainer {

	/**
	 * Replace operation will be performed on all original and all duplicate pages of the target.
	 */
	public static final int REPL_TARGET_TYPE_ALL = 0;

	/**
	 * Replace operation will be performed on all original pages only of the target.
	 */
	public static final int REPL_TARGET_TYPE_ORIG = 1;

	/**
	 * Replace operation will be performed on all duplicate pages only of the target.
	 */
	public static final int REPL_TARGET_TYPE_DUP = 2;

	private final String replaceId;

	private final int replaceTarget;

	private final Replace replace;

	/**
	 * Filled only in the constructor. Callers of the getter receive this same list, so changes
	 * they make alter which aliases addReplaces matches.
	 */
	private final List<String> targetOrDupAliases = new ArrayList<String>();

	/**
	 * Creates new replace operation container.
	 * 
	 * @param replaceCmd Replace operation command.
	 * @param targetOrDupAliases List of target (if {@link ReplaceCmd#getTargetType()} is set to {@link #REPL_TARGET_TYPE_ALL}
	 * or {@link #REPL_TARGET_TYPE_ORIG}); or list of duplicate aliases (if {@link ReplaceCmd#getTargetType()} is set to
	 * {@link #REPL_TARGET_TYPE_DUP}) where replace operation should be performed.
	 */
	public ReplaceContainer(ReplaceCmd replaceCmd, List<String> targetOrDupAliases) {
		this.replaceId = replaceCmd.getAlias();
		this.replaceTarget = replaceCmd.getTargetType();
		// Copies the elements, so later changes to the caller's list have no effect here. A null
		// list throws NullPointerException.
		this.targetOrDupAliases.addAll(targetOrDupAliases);

		ReplaceMetadata replaceMetadata = new ReplaceMetadata();
		replaceMetadata.setReplaceType(replaceCmd.getType());
		replaceMetadata.setOldText(replaceCmd.getOldText());
		replaceMetadata.setNewText(replaceCmd.getNewText());

		// create replace command (without target id - will be added only to page elements list which need this replace operation)
		this.replace = new Replace(null, replaceMetadata, replaceCmd.getParameter());
	}

	/**
	 * Gets replace operation id (alias).
	 * 
	 * @return Operation id (alias).
	 */
	public String getReplaceId() {
		return this.replaceId;
	}

	/**
	 * Get list of target, or list of duplicate aliases depending on {@link #getReplaceTarget()}, where replace operation 
	 * has to be performed.
	 * 
	 * @return Target, or list of duplicate aliases.
	 */
	public List<String> getTargetOrDupAliases() {
		return this.targetOrDupAliases;
	}

	/**
	 * Get type of target(s) where replace operation should be performed. 
	 * <ul>
	 * <li>{@link #REPL_TARGET_TYPE_ALL} - In all original <strong>and</strong> duplicate pages of the defined targets.</li>
	 * <li>{@link #REPL_TARGET_TYPE_ORIG} - In all <strong>original</strong> pages of the defined targets.</li>
	 * <li>{@link #REPL_TARGET_TYPE_DUP} - In all <strong>duplicate</strong> pages of the defined targets.</li>
	 * </ul>
	 * 
	 * @return Replace operation type.
	 */
	public int getReplaceTarget() {
		return this.replaceTarget;
	}

	/**
	 * @return Replace operation PJL control element.
	 */
	public Replace getReplace() {
		// Always the same instance. Callers that need a target id must clone it first rather than
		// set it here.
		return this.replace;
	}
}
