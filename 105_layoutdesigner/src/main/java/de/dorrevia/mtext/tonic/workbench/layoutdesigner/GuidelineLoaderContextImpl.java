/*
 * Builds one flat list of guidelines for a page from the guideline files stored next to layout
 * documents. It walks the page-layouts chain from the given element up through its parents, then
 * the active page layout chain the same way, so entries come in that order, each child before its
 * parent. Each resolved document name is mapped to a workspace file, GuidelineUtil reads it into a
 * model object, and each model guideline is turned into a Guideline carrying its position and a
 * horizontal flag.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.format.GuidelineLoaderContext;
import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineUtil;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutsGuidelines;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * Implementation of the guideline loader context.
 * 
 */
public class GuidelineLoaderContextImpl implements GuidelineLoaderContext {

  public List<Guideline> loadGuidelines(PageLayouts pageLayouts, PageLayout activePageLayout, PageType pageType) {
    List<Guideline> result = new ArrayList<>();
    PageLayoutsGuidelines layoutGuidelines;
    Guidelines current;

    // The parameter itself is advanced to its parent, so the loop ends after the root, whose
    // parent is null; an element with no resolved document name is skipped, but its parents are
    // still visited.
    while (pageLayouts != null) {
      DocumentName layoutRes = pageLayouts.getResolvedDocumentName();

      if (layoutRes != null) {
        // Page-layouts files hold guidelines per page type, so only the set for the requested
        // pageType is taken; a file that yields null adds nothing.
        layoutGuidelines = GuidelineUtil.getLayoutGuidelines(getLayoutFile(layoutRes), getClass(), PageLayoutsGuidelines.class);
        if (layoutGuidelines != null) {
          appendGuidelines(result, layoutGuidelines.getGuidelines(pageType));
        }
      }
      pageLayouts = pageLayouts.getParent();
    }

    while (activePageLayout != null) {
      DocumentName layoutRes = activePageLayout.getResolvedDocumentName();

      if (layoutRes != null) {
        // An active page layout file is read as one Guidelines set with no page-type selection; a
        // null result is ignored by appendGuidelines.
        current = GuidelineUtil.getLayoutGuidelines(getLayoutFile(layoutRes), getClass(), Guidelines.class);
        appendGuidelines(result, current);
      }
      activePageLayout = activePageLayout.getParent();
    }
    return result;
  }


  private IFile getLayoutFile(DocumentName layoutRes) {
    // The project is looked up by the name carried in the document's folder, and the folder path
    // is relative to that project.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(layoutRes.getFolderName().getProjectName());
    String subfolder = layoutRes.getFolderName().getProjectRelativePath().toString();
    // An empty subfolder path means the layout file lies directly in the project root.
    IContainer container = subfolder.length() == 0 ? project : project.getFolder(new Path(subfolder.replace('\\', '/')));
    // The document's own name is resolved as a path inside the chosen container.
    IFile layoutsFile = container.getFile(new Path(layoutRes.getName()));
    return layoutsFile;
  }


  private void appendGuidelines(List<Guideline> result, Guidelines current) {
    // A missing guideline set, or one with no list, leaves the result unchanged rather than
    // failing.
    if (current == null)
      return;

    List<de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline> guidelines = current.getGuidelines();
    if (guidelines == null)
      return;

    for (de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline g : guidelines) {
      // The position is passed through unchanged; only HORIZONTAL gives true, and any other type
      // becomes a non-horizontal guideline.
      result.add(new Guideline(g.getPosition(), g.getType() == GuidelineType.HORIZONTAL));
    }
  }
}
