/*
 * Takes a list of folding positions to update the folding structure.
 */
package de.dorrevia.mtext.workbench.common.editor;

import java.util.List;

public interface IFoldingPresentation
{
    void updateFoldingStructure(List<FoldingPositon> foldingPositons);
}
