package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.datamapping.model.AbstractModelInput;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;

/**
 * Input für den Tree des Quelldatenmodells.
 * 
 */
public class SourceModelInput extends AbstractModelInput<SourceModel> {
    /**
     * Erzeugt ein neues {@link SourceModelInput}-Objekt mit dem übergebenen
     * Quelldatenmodell.
     * 
     * @param dataModel
     */
    public SourceModelInput(SourceModel dataModel) {
        // The viewer input wraps the model; getElements unwraps it with getModelRoot().
        super(dataModel);
    }
}
