/*
 * Stand-in for the completion proposal type of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry
 * serves). Only its type is used: without JSDT's content assist no such proposal is created.
 */
package org.eclipse.wst.jsdt.internal.ui.text.java;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public abstract class JavaCompletionProposal implements ICompletionProposal
{
}
