/*
 * Activates a single resource or a whole project, reading through the given provider and writing
 * into the given storage, both as of validAt. activateProject also takes a progress bar executor
 * and, unlike activateResource, declares no ProviderException.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.gui.IProgressBarExecutor;

import java.util.Date;

/**
 * Special interface that provides activation of resources.
 */
public interface IResourceActivator
{
	public static final String NO_UI_BACKGROUND_THREAD_PREFIX = "Editor Background Worker - ";
	
	public void activateResource(IResourceProvider resourceProvider, IResourceStorage resourceStorage,
			DocumentName name, ResourceType resourceType, Date validAt) throws ProviderException;
	
	public void activateProject(IResourceProvider resourceProvider, IResourceStorage resourceStorage,
			FolderName projectName, Date validAt, IProgressBarExecutor progressBarExecutor);
}
