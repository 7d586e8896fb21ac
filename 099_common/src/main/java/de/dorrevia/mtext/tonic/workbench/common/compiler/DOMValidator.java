/*
 * Walks a Tonic element tree as a visitor and routes each check to a helper. References go to the
 * ReferenceChecker and styles to a StyleValidator. Expressions, data node definitions and forEach
 * mappings go to the DataNodeAccessValidator, and findings go to the ProblemReporter. Two pieces
 * of state span visits. mExpressionValidator is swapped for the dummy while extensions are visited
 * and restored afterwards. mActionLinksWithMissing gathers action links whose toolbar name is not
 * a known ALE action, until the enclosing part ends and they are reported.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.SWTDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class DOMValidator extends AbstractDOMValidator
{
  private final ReferenceChecker mRefChecker;

  private final ProblemReporter mProblemReporter;

  private final ReferenceIndexer mRefIndexer;

  private final StyleValidator mStyleValidator;

  /**
   * Not final because beforeExtensionsVisit and afterExtensionsVisit swap it.
   */
  private DataNodeAccessValidator mExpressionValidator;
  
  /**
   * A set, so an action link added twice before a part ends is reported only once.
   */
  private Set<ActionLink> mActionLinksWithMissing = new HashSet<>();

  public DOMValidator(ReferenceChecker refChecker, ProblemReporter problemReporter, ReferenceIndexer refIndexer, DataNodeAccessValidator dataNodeAccessValidator)
  {
    mRefChecker = refChecker;
    mProblemReporter = problemReporter;
    mRefIndexer = refIndexer;
    mStyleValidator = new StyleValidator(refChecker, problemReporter, refIndexer);
    mExpressionValidator = dataNodeAccessValidator;
  }

  @Override
  protected void afterExtensionsVisit(Object validator)
  {
    // Restores the validator object that beforeExtensionsVisit returned.
    mExpressionValidator = (DataNodeAccessValidator)validator;
  }

  @Override
  protected Object beforeExtensionsVisit()
  {
    // Hands out the real validator so it can be given back afterwards. In between, expression and
    // data node calls go to the no-op dummy, so content visited inside extensions is not
    // expression-checked.
    final Object result = mExpressionValidator;
    mExpressionValidator = DOMCompiler.DUMMY_DATANODE_ACCESS_VALIDATOR;
    return result;
  }

  @Override
  protected void validateStyle(Style style)
  {
    // The cast requires every Style reaching here to be an AbstractStyle; any other type throws
    // ClassCastException.
    mStyleValidator.validate((AbstractStyle)style);
  }

  @Override
  protected void reportTodo(Comment comment, String commentText, CommentPriority commentPriority)
  {
    mProblemReporter.todo(comment, commentText, commentPriority);
  }

  @Override
  protected void reportFixme(Comment comment, String commentText, CommentPriority commentPriority)
  {
    mProblemReporter.fixme(comment, commentText, commentPriority);
  }

  @Override
  public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException
  {
    // Before the root is visited, every Default.styleCollection found under the checker's base is
    // indexed as a style collection reference. A lookup failure is logged as a warning and the
    // visit goes on.
    final ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
    final FolderName base = BaseContext.checkBase(mRefChecker.getBase());
    try
    {
      final DocumentName[] styleCollections = resourceLoader.listResources(base, DocumentName.fromPath("Default.styleCollection"));
      for (DocumentName styleCollection : styleCollections)
      {
        mRefIndexer.addReference(ResourceType.STYLE_COLLECTION, styleCollection);
      }
    }
    catch (InvalidFolderNameException | ResourceLoaderException e)
    {
      CommonPlugin.logWarning(getClass(), e.getMessage());
    }
    return super.visitRootPartStart(element, userData);
  }

  @Override
  protected String[] validateGuideContribution(String[] aLEActionsList, GuideContribution guide)
  {
    // Only ActionLinks with a toolbar name are checked. Anything else returns the list unchanged,
    // which may still be null.
    if (guide instanceof ActionLink)
    {
      final String showInToolbarAs = ((ActionLink)guide).getShowInToolbarAs();
      if (showInToolbarAs != null)
      {
        // Loads the ALE action list the first time it is needed. It is returned so a caller can
        // pass it back in and avoid reloading the layout.
        aLEActionsList = getALEActions(aLEActionsList);
        boolean exists = false;
        for (String string : aLEActionsList)
        {
            if (string.equals(showInToolbarAs))
            {
                exists = true;
                break;
            }
        }
        // Reporting is deferred to partEnd, which supplies the part's root for the report.
        if (!exists)
        {
          mActionLinksWithMissing.add((ActionLink)guide);
        }
        return aLEActionsList;
      }
    }
    return aLEActionsList;
  }

  @Override
  protected void validateLocalDataNodeDef(Part element, AbstractDataNodeDef def)
  {
    mExpressionValidator.addLocalDataNodeDef(element, def);
  }

  @Override
  protected void validateReferencedDataNodeDef(Part element, AbstractDataNodeDef def)
  {
    mExpressionValidator.addReferencedDataNodeDef(element, def);
  }

  @Override
  protected void validateForEach(Part element, String alias, String script)
  {
    mExpressionValidator.addMapping(element, alias, script);
  }
  
  private String[] getALEActions(String[] aLEActionsList)
  {
    // Null means the list has not been loaded yet. It is then read from the UI definition in the
    // default editor layout.
    if (aLEActionsList == null)
    {
      final ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
      try
      {
        final Resource resource = resourceLoader.loadResource(
          AbstractDocumentEditorUI.DEFAULT_EDITOR_LAYOUT_XML.getFolderName().getProjectFolder(),
          AbstractDocumentEditorUI.DEFAULT_EDITOR_LAYOUT_XML);
        final Input input = resource.getRepresentation(Input.INPUT);
        final Reader reader = new Reader();
        final UI ui = reader.read(input, UI.class);
        aLEActionsList = SWTDocumentEditorUI.getAleActions(ui);
      }
      catch (ResourceLoaderException | SerializationException e)
      {
        // On a load or parse failure an empty array is returned, so every toolbar name counts as
        // missing. Because the array is not null, a caller that passes it back will not retry the
        // load.
        return new String[0];
      }
    }
    return aLEActionsList;
  }
  
  @Override
  protected void validateExpression(String currentPath, Object location, String script)
  {
    mExpressionValidator.validate(script, currentPath, location);
  }

  @Override
  protected void validateExpression(String expression, Object location)
  {
    mExpressionValidator.validate(expression, location);
  }

  @Override
  protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, DOMVisitorResult currentResult) throws DOMVisitorException
  {
    // Tells the expression validator that this part is finished before the collected action links
    // are reported.
    mExpressionValidator.remove(element);
    for (final ActionLink actionLink : this.mActionLinksWithMissing)
    {
      // An action link with no id is reported with an empty string in its place.
      this.mProblemReporter.aLToolbarRepresentationNotExist(actionLink.getId() == null ? "" : actionLink.getId(), actionLink.getShowInToolbarAs(), element.getRoot());
    }
    // The set is cleared so each link is reported only at the first part end after it was added.
    mActionLinksWithMissing.clear();
    return super.partEnd(visitor, element, currentResult);
  }

  @Override
  protected boolean validateReference(Object element, String uri, ResourceType resourceType)
  {
    // Uses this validator's own reporter and indexer, the same ones StyleValidator was given, so
    // all findings land in one place.
    return mRefChecker.checkReference(element, uri, resourceType, mProblemReporter, mRefIndexer);
  }
}
