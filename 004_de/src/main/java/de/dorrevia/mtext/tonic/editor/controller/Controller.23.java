package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.module.ModuleController;

/**
 * Module controller typed to ControllerEventListener; also supplies undo-affected resources.
 */
public class Controller
	implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
		UndoManager.UndoAffectedRefResourcesProvider
{
}
