package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.resource.ResourceType;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Creates the reference files of one kind of resource in the Update References job. The handlers
 * are contributed by other plug-ins and collected by CommonPlugin.getUpdateReferencesHandlers.
 */
public interface IUpdateReferencesHandler {

	/**
	 * The resource types this handler works on.
	 */
	ResourceType[] getResourceTypes();

	/**
	 * Handles one selected file; files the handler has already processed are listed in
	 * processedFiles, so a file reached twice is handled once.
	 */
	void handleFile(IFile file, List<IFile> processedFiles, UpdateReferencesHandler.UpdateReferencesJob updateJob)
			throws ExecutionException;
}
