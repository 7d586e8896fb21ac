package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;

/**
 * Adds no members; Controller or interface defaults must supply OperationExecutor's methods.
 */
public class ContentDesignerController extends Controller implements OperationExecutor {

}
