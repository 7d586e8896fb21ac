/*
 * Builds a refactoring preview of the file changes that applying the chosen language set would
 * cause in a project and the projects that reference it. Each time the page is shown, it reads the
 * project and locales from the preceding AddLanguagesPage and collects the referencing projects.
 * It sorts them and, for each project, gathers deletions of translation files for dropped locales
 * and the changes offered by the wizard's TranslationChangeListener contributions. The resulting
 * CompositeChange goes to the preview, and LanguageWizard performs it on finish.
 */
package de.dorrevia.mtext.workbench.project.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.project.Messages;
import de.dorrevia.mtext.workbench.project.TranslationChangeListener;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourceChange;
import org.eclipse.ltk.internal.ui.refactoring.PreviewWizardPage;
import org.xml.sax.SAXException;

public class LanguageChangesPage extends PreviewWizardPage {

    /**
     * Owning wizard, asked once per project for freshly created translation-change listeners.
     */
    private LanguageWizard mWizard;

    public LanguageChangesPage(LanguageWizard wizard) {
        super(true);
        mWizard = wizard;
        setTitle(Messages.getString("LanguageChangesPage.ReviewChangesTitle"));
        // Starts incomplete so Finish stays disabled until setVisible has built a change.
        setPageComplete(false);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Both casts require the previous page to be an AddLanguagesPage; any other page
            // throws ClassCastException.
            final IProject rootProject = ((AddLanguagesPage) getPreviousPage()).getProject();
            final List<Locale> translations = ((AddLanguagesPage) getPreviousPage()).getLanguages();
            // On this path no change is set and completeness is left as it was: false from the
            // constructor or from the last hide.
            if (translations.isEmpty() || !rootProject.exists()) {
                setErrorMessage(Messages.getString("LanguageChangesPage.ERROR_PROJECT_OR_LANGUAGES"));
                super.setVisible(visible);
                return;
            }
            setErrorMessage(null);
            final CompositeChange root = new CompositeChange(Messages
                    .getString("LanguageChangesPage.ROOT_COMPOSITE_CHANGE"));
            // The list is filtered and sorted in place below, so it must be mutable.
            List<IProject> projects = WorkspaceResourceUtils.getReferencingProjects(rootProject);

            final CommonPlugin commonPlugin = CommonPlugin.getInstance();
            final Set<IProject> toRemove = new HashSet<IProject>();
            for (IProject project : projects) {
                try {
                    // A referencing project with its own language configuration hands its
                    // referencers over to that configuration; for example, if B configures
                    // languages and getReferencingProjects(B) returns C, then C is left out.
                    if (project != rootProject && commonPlugin.isProjectLanguagesConfigured(project)) {
                        toRemove.addAll(WorkspaceResourceUtils.getReferencingProjects(project));
                    }
                } catch (CoreException e) {
                    // A failed check is only logged, and that project's referencers stay in the
                    // list.
                    CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                } catch (IOException e) {
                    CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                } catch (SAXException e) {
                    CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                }
            }
            // The root project is never excluded, even if it appears among another project's
            // referencers.
            toRemove.remove(rootProject);
            projects.removeAll(toRemove);
            // Puts the root project first and orders the rest by project name, using the default
            // locale's collation.
            Collections.sort(projects, new Comparator() {
                final Collator collator = Collator.getInstance(Locale.getDefault());

                public int compare(Object o1, Object o2) {
                    IProject p1 = (IProject) o1;
                    IProject p2 = (IProject) o2;
                    if (p1 == rootProject) {
                        return -1;
                    } else if (p2 == rootProject) {
                        return 1;
                    } else {
                        return collator.compare(p1.getName(), p2.getName());
                    }
                }
            });

            for (IProject project : projects) {
                CompositeChange projectChange = new CompositeChange(project.getName());
                // first remove deleted languages:
                removeDeletedLanguages(project, translations, projectChange);

                TranslationChangeListener[] changers = mWizard.getExtesionPointUsingObjects();
                try {
                    updateTranslations(project, translations, projectChange, changers);
                } catch (CoreException e) {
                    // The page is then shown without calling setChange, so neither the preview nor
                    // completeness is updated for this visit.
                    setMessage(e.getLocalizedMessage());
                    CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                    CommonPlugin.errorMessage(getClass(), getShell(), "Error", e.getLocalizedMessage(), e);
                    super.setVisible(visible);
                    return;
                }
                // Projects without changes are left out of the preview tree.
                if (projectChange.getChildren().length > 0) {
                    root.add(projectChange);
                }
            }
            setChange(root);
            // Finish is enabled only while the language page is also complete.
            setPageComplete(getPreviousPage().isPageComplete());
        }
        else {
            // Hiding resets completeness, so the change must be rebuilt the next time the page is
            // shown.
            setPageComplete(false);
        }
        super.setVisible(visible);
    }

    /**
     * Calls each listener in array order; a null result means that listener contributes nothing,
     * and non-null arrays are filtered through addChanges.
     */
    private void updateTranslations(IProject project, List<Locale> translations, CompositeChange root,
            TranslationChangeListener[] changers) throws CoreException {
        for (int i = 0; i < changers.length; i++) {
            TranslationChangeListener trans = changers[i];
            Change[] changes = trans.updateTranslations(project, translations);
            if (changes != null) {
                addChanges(root, changes);
            }
        }
    }

    /**
     * Compares the languages stored for the project with the new list, and each stored locale that
     * is absent yields one composite of deletions. The project tree is walked again for every such
     * locale. A CoreException is logged and ends the loop, so any later removed locales get no
     * deletions.
     */
    private void removeDeletedLanguages(IProject project, List<Locale> translations, CompositeChange rootChange) {
        final List<Locale> origTrans = CommonPlugin.getInstance().getProjectLanguages(project);
        for (Locale locale : origTrans) {
            if (translations.contains(locale)) {
                continue;
            }
            final ListResources list = new ListResources();
            try {
                project.accept(list);
                CompositeChange del = list.getDeleteChanges(locale);
                if (del.getChildren().length > 0) {
                    rootChange.add(del);
                }
            } catch (CoreException e) {
                CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                break;
            }
        }

    }

    /**
     * Skips changes whose affected-object array is empty, so no-op changes stay out of the
     * preview.
     */
    private void addChanges(CompositeChange root, Change[] changes) {
        for (int i = 0; i < changes.length; i++) {
            if (affectsSomething(changes[i])) {
                root.add(changes[i]);
            }
        }
    }

    private boolean affectsSomething(Change change) {
        Object[] afc = change.getAffectedObjects();
        if (afc.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Resource visitor that collects every file of type TRANSLATION found in the visited tree.
     */
    private static class ListResources implements IResourceVisitor {

        private final ArrayList<IResource> mList;

        ListResources() {
            mList = new ArrayList<IResource>();
        }

        public boolean visit(IResource resource) throws CoreException {
            if (resource instanceof IFile) {
                WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IFile) resource);
                if (WorkbenchResourceType.TRANSLATION.equals(resourceType)) {
                    mList.add(resource);
                }
            }
            // Returning true makes the walk descend into every container.
            return true;
        }

        /**
         * Builds one deletion per collected file named after the locale. For example,
         * Locale.GERMAN gives "de.translation", which does not match "letter_de_DE.translation"
         * because that name ends in "_DE.translation".
         */
        public CompositeChange getDeleteChanges(Locale locale) {
            CompositeChange change = new CompositeChange(Messages.format("LanguageChangesPage.DELETE_TRANSLATIONS", locale.getDisplayLanguage()));
            for (IResource res : mList) {
                // Matching is by file name suffix after "_", e.g. Locale.GERMANY gives "de_DE",
                // which matches "letter_de_DE.translation"; "de" does not match "code.translation".
                String suffix = locale.toString() + ".translation";
                // The exact-name test also covers a file with no prefix, such as
                // "de_DE.translation".
                if (res.getName().equals(suffix) || res.getName().endsWith("_" + suffix)) {
                    DeleteResourceChange del = new DeleteResourceChange(res.getFullPath(), false);
                    change.add(del);
                }
            }

            return change;
        }
    }
}
