/*
 * Contract for building the styled label of a structured field node from its context object of
 * type T, with a resolver for page numbers.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import org.eclipse.jface.viewers.StyledString;

public interface SFLabelFactory<T>
{
	StyledString build(LabelBuilder builder, T context, AFPNode node, PageNumberResolver pageNumberResolver);
}
