/*
 * Lets a listener return refactoring changes that update a project's translation files for the
 * given locales, or fail with CoreException.
 */
package de.dorrevia.mtext.workbench.project;

import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ltk.core.refactoring.Change;

/**
 * Listener on refactored translation files.
 */
public interface TranslationChangeListener
{
	Change[] updateTranslations(IProject aProject, List<Locale> aLocales)
		throws CoreException;
}
