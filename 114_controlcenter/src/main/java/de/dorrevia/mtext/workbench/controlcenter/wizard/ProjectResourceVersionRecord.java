/*
 * Groups resource version strings by project in a two-level map, creating each project's inner map
 * on its first add; callers read the project set back and then the resource-to-version entries of
 * each project.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ProjectResourceVersionRecord {

	private Map<IProject, Map<IResource, String>> record = new HashMap<IProject, Map<IResource, String>>();

	public void add(IProject project, IResource resource, String resourceVersion) {
		Map<IResource, String> projectMap = record.get(project);	 
		if (projectMap == null) {
			projectMap = new HashMap<IResource, String>();
			record.put(project, projectMap);
		}
		
		// A second add for the same resource in the same project replaces its earlier version.
		projectMap.put(resource, resourceVersion);
	}
	
	public Set<Map.Entry<IResource, String>> getProjectResourcesSet(IProject project) {
		return this.record.get(project).entrySet();
	}

	public Set<IProject> getProjects() {
		return this.record.keySet();
	}


}
