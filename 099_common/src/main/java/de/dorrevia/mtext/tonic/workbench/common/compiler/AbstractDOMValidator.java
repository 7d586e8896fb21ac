package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.Map;

/**
 * Base class for validators that traverse the TONIC object tree and validate references, expressions, styles and
 * comments of the visited elements.
 */
public abstract class AbstractDOMValidator extends DOMVisitorAdapter
   {
   /**
    * Each validator gets its own fresh PartInstancePath, so that path state is not shared between
    * validator instances.
    */
   public AbstractDOMValidator()
      {
      super(false, new PartInstancePath());
      }

  /**
   * Each parameter's value expression is validated with the reference element as its location,
   * then the adapter continues the traversal.
   */
  @Override
  public DOMVisitorResult visitContainerPartRefStart(final ContainerPartRef element, final Map userData)
      throws DOMVisitorException
   {
   validateParams(element, element.getParams());
   return super.visitContainerPartRefStart(element, userData);
   }

   /**
    * Applies the same parameter check as for container references, here to document part
    * references.
    */
   @Override
   public DOMVisitorResult visitDocumentPartRefStart(final DocumentPartRef element, final Map userData)
      throws DOMVisitorException
   {
   validateParams(element, element.getParams());
   return super.visitDocumentPartRefStart(element, userData);
   }
   
   /**
    * Value expressions are passed on without a null or empty check, so the subclass hook has to
    * cope with those values; an empty parameter list does nothing.
    */
   private void validateParams(final Object location, final ItemList<Param> params)
      {
      for (Param param : params)
         {
         final String expression = param.getValueExpression();
         validateExpression(expression, location);
         }
      }

  /**
   * Checks a part definition in a fixed order: comments, the insertion point rules reference, each
   * data definition, the for-each loop, the visibility condition, data definition scripts and then
   * UI contributions, before the adapter visits the children.
   */
  @Override
  protected DOMVisitorResult partStart(final DOMVisitor visitor, final Part element, final Map userData)
      throws DOMVisitorException
   {
   checkComment((AbstractElement) element);
   
   // A missing or empty insertion point rules URI is skipped silently by checkReference.
   checkReference(element, element.getInsertionPointRules(), ResourceType.INSERTION_POINT_RULES);

   final ItemList<AbstractDataNodeDef> dataDefs = element.getDataDefinition();
   // Loads the part's referenced data definitions before each definition is inspected in the loop
   // below.
   element.loadDataDefinitionRefs();
   for (final AbstractDataNodeDef def : dataDefs)
      {
      final String ref = def.getRef();
      // checkReference returns false when the definition has no ref URI, so that definition goes
      // to the local hook. With a URI, the result of the subclass's validateReference decides, so
      // a rejected reference is also handled as local.
      final boolean isReferencedDataNode = checkReference(def, ref, ResourceType.DATA_MODEL);
      if (isReferencedDataNode)
         {
         validateReferencedDataNodeDef(element, def);
         }
      else
         {
         validateLocalDataNodeDef(element, def);
         }
      // Parameter definitions may also name a data mapping and a data source, and each is checked
      // only when its URI is non-empty.
      if (def instanceof ParamDef)
         {
         final ParamDef paramDef = (ParamDef) def;
         checkReference(def, paramDef.getDataMappingRef(), ResourceType.DATA_MAPPING);
         checkReference(def, paramDef.getDataSourceDefinitionRef(), ResourceType.DATA_SOURCE);
         }
      
      // checking for data model reference done before
      final DataProvisioningDef provisioning = def.getProvisioning();
      if (provisioning != null)
         {
         // Only the provisioning's data mapping is checked here.
         checkReference(def, provisioning.getDataMapping(), ResourceType.DATA_MAPPING);
         }
      }
   
   final ForEach forEach = element.getForEach();
   // A for-each whose script is empty or whitespace only is not validated at all, and neither is
   // its alias.
   if (forEach != null && !StringUtilities.isEmptyWithIgnoreWhiteSpace(forEach.getScript()))
      {
      // the '$' prefix of the alias is optional
      String alias = forEach.getAlias();
      // An alias without the '$' prefix is prefixed here, e.g. "item" becomes "$item". A null
      // alias, an empty one or one that already starts with '$' falls back to getAliasExpression().
      if (alias != null && !alias.isEmpty() && alias.charAt(0) != '$')
         {
         alias = "$" + alias; //$NON-NLS-1$
         }
      else
         {
         alias = forEach.getAliasExpression();
         }
      // The script is validated once as an ordinary expression with the part as location, and then
      // passed together with the resolved alias to validateForEach.
      final String script = forEach.getScript();
      validateExpression(script, element);
      validateForEach(element, alias, script);
      }
   
   final String visibleIf = element.getVisibleIf();
   // The literal visibility value "else", in any letter case, is excluded from expression
   // validation. Any other value, including null because equalsIgnoreCase(null) is false, goes to
   // validateExpression.
   if (!"else".equalsIgnoreCase(visibleIf)) //$NON-NLS-1$
      {
      validateExpression(visibleIf, element);
      }

   // Script validation runs as a second pass over the same definitions. Each top-level path is "$"
   // plus the definition name, so a definition named customer starts at "$customer".
   for (final AbstractDataNodeDef def : dataDefs)
      {
      validateDataNodeDefScript(def, "$" + def.getName(), element);
      }
   
   final UIContribution uiContribution = element.getUIContribution();
   if (uiContribution != null)
      {
      // The actions array is threaded through the guide contributions. Each call receives what the
      // previous call returned, starting from null, so a subclass can carry state across the whole
      // guide area of one part.
      String[] aLEActions = null;
      final ItemList<GuideContribution> guideArea = uiContribution.getGuideArea();
      for (final GuideContribution guide : guideArea)
         {
         aLEActions = validateGuideContribution(aLEActions, guide);
         }
      final ItemList<InputAreaContribution> inputArea = uiContribution.getInputArea();
      for (final InputAreaContribution contribution : inputArea)
         {
         validateInputAreaContribution(element, contribution);
         }
      }
   
   return super.partStart(visitor, element, userData);
   }
   
	/**
	 * Receives the array returned for the previous guide of the same part, or null for the first
	 * guide, and returns the array that is handed to the next guide.
	 */
	protected abstract String[] validateGuideContribution(String[] actions, GuideContribution guide);

	/**
	 * Called for a data definition whose ref URI is non-empty and was accepted by
	 * validateReference.
	 */
	protected abstract void validateReferencedDataNodeDef(final Part part,
			final AbstractDataNodeDef def);

	/**
	 * Called for a data definition without a ref URI, or whose reference was rejected by
	 * validateReference.
	 */
	protected abstract void validateLocalDataNodeDef(final Part part,
			final AbstractDataNodeDef def);

   /**
    * Checks a part reference's comments and its target model URI, then visits its extensions with
    * the given visitor, enclosed by the beforeExtensionsVisit and afterExtensionsVisit pair.
    */
   protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData)
      throws DOMVisitorException
      {
      checkComment((AbstractElement) element);

      checkReference(element, element.getUri(), ResourceType.TONIC_MODEL);
      
      ItemList<Extension> extensions = element.getExtensions();
      if (!extensions.isEmpty())
         {
         // The state returned here is handed back in finally, so afterExtensionsVisit runs even
         // when visiting an extension throws. With no extensions, neither hook is called.
         final Object validator = beforeExtensionsVisit();
         try
         	{
         	for (final Extension extension : extensions)
         		{
         		extension.accept(visitor, userData);
         		}
         	}
         finally
         	{
         	afterExtensionsVisit(validator);
         	}
         }
      
      // skip part definition
      return DOMVisitorResult.SKIP_CHILDREN;
      }
   
   
   /**
    * Called before the extensions of a part reference are visited.
    * 
    * @return An object instance of the validation state to be provided as parameter of
    *         {@link #afterExtensionsVisit(Object)}
    */
   protected abstract Object beforeExtensionsVisit();

   /**
    * Called when the extensions of a part reference have been visited.
    * 
    * @param validationState The validation state returned by {@link #beforeExtensionsVisit()}.
    */
   protected abstract void afterExtensionsVisit(Object validationState);

   /**
    * Checks the visibility condition of every contribution, skipping null here, unlike the part's
    * own visibleIf. A Field also has its data node expression checked, and a Group recurses into
    * its items, so nested groups of any depth are covered.
    */
   private void validateInputAreaContribution(final Part element, final InputAreaContribution contribution)
      {
      final String visibleIf = contribution.getVisibleIf();
      if (visibleIf != null)
         {
         validateExpression(visibleIf, contribution);
         }
      if (contribution instanceof Field)
         {
         final Field field = (Field) contribution;
         final String dataNode = field.getDataNode();
         if (dataNode != null)
            {
            validateExpression(dataNode, contribution);
            }
         }
      else if (contribution instanceof Group)
         {
         final Group group = (Group) contribution;
         final ItemList<InputAreaContribution> items = group.getItems();
         for (final InputAreaContribution child : items)
            {
            validateInputAreaContribution(element, child);
            }
         }
      }
   
   /**
    * Validates a data definition tree depth-first, passing each node's dotted path and script. For
    * example, child address under "$customer" is validated as "$customer.address". The descent
    * continues only below definitions without a ref.
    */
   private void validateDataNodeDefScript(final AbstractDataNodeDef def, final String currentPath, final Object location)
      {
      validateExpression(currentPath, location, def.getScript());
      final String ref = def.getRef();
      if (ref == null)
         {
         final DataNodeDef[] children = def.getChildrenArray();
         for (final DataNodeDef child : children)
            {
            validateDataNodeDefScript(child, currentPath + "." + child.getName(), location); //$NON-NLS-1$
            }
         }
      }
   
   protected void checkComment(final AbstractElement<?, ?, ?> element)
      {
      for (final Comment comment : element.getComments())
         {
         // Without this null check, switching on a null enum would throw a NullPointerException.
         if (comment.getType() != null)
            {
            final String commentText = comment.getValue();
            final CommentPriority commentPriority = comment.getPriority();
            switch (comment.getType())
               {
               case TODO :
                  {
                  reportTodo(comment, commentText, commentPriority);
                  break;
                  }
               case FIXME :
                  {
                  reportFixme(comment, commentText, commentPriority);
                  break;
                  }
               case COMMENT :
               default :
                  {
                  break;
                  }
               }
            }
         }
      }
   
   /**
    * Determines whether all translations are visited.
    */
   public boolean visitAllTranslations()
      {
      return true;
      }

   /**
    * Paragraph translations carry their own comments, and these are checked here before the
    * adapter continues.
    */
   @Override
   public DOMVisitorResult visitParStart(final Par element, final Map userData) throws DOMVisitorException
      {
      for (final Translation tr : element.getTranslations())
         {
         checkComment((AbstractElement) tr);
         }
      
      return super.visitParStart(element, userData);
      }

   /**
    * Every content element has its comments checked, but its style is validated only when
    * _getStyleValue returns one.
    */
   @Override
   protected DOMVisitorResult contentElementStart(final DOMVisitor visitor, final ContentElement element,
         final Map userData)
      throws DOMVisitorException
      {
      checkComment((AbstractElement) element);
      final Style style = element._getStyleValue();
      if (style != null)
         {
         validateStyle(style);
         }
      
      return super.contentElementStart(visitor, element, userData);
      }
   
   protected abstract void validateStyle(Style style);
   
   /**
    * Image URIs are checked as IMAGE resources, and an empty or missing URI is skipped.
    */
   @Override
   public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
      {
      checkReference(element, element.getUri(), ResourceType.IMAGE);

      return super.visitImageStart(element, userData);
      }

   /**
    * Attachment URLs are checked with the IMAGE resource type as well.
    */
   @Override
   public DOMVisitorResult visitAttachmentSectionStart(AttachmentSection element, Map userData) throws DOMVisitorException
      {
      checkReference(element, element.getURL(), ResourceType.IMAGE);

      return super.visitAttachmentSectionStart(element, userData);
      }

   /**
    * Inline image URIs are checked with the span as location, while data expressions use the item
    * itself. The two instanceof checks are independent, so an item that matched both would get
    * both checks.
    */
   @Override
   public DOMVisitorResult visitSpanStart(final Span element, final Map userData) throws DOMVisitorException
      {
      final ItemList<SpanItem> items = element.getItems();
      for (final SpanItem item : items)
         {
         if (item instanceof InlineImage)
            {
            final InlineImage inlineImage = (InlineImage) item;
            final String uri = inlineImage.getUri();
            checkReference(element, uri, ResourceType.IMAGE);
            }
         if (item instanceof Data)
            {
            final String expression = ((Data) item).getExpression();
            validateExpression(expression, item);
            }
         }
      
      return super.visitSpanStart(element, userData);
      }

   /**
    * Loads the data definition references of the section's output settings before traversal
    * continues into the section.
    */
   @Override
   public DOMVisitorResult visitSectionStart(final Section element, final Map userData) throws DOMVisitorException
      {
      if (element != null)
         {
         final OutputSettings outputSettings = element.getOutputSettings();
         if (outputSettings != null)
            {
            outputSettings.loadDataDefinitionRefs();
            }
         }
      return super.visitSectionStart(element, userData);
      }

   @Override
   protected DOMVisitorResult partSelectorStart(final DOMVisitor visitor, final PartSelector element, final Map userData)
      throws
         DOMVisitorException
      {
      checkComment((AbstractElement) element);
      
      return super.partSelectorStart(visitor, element, userData);
      }

   @Override
   public DOMVisitorResult visitRootPartStart(final RootPart element, final Map userData) throws DOMVisitorException
      {
      // Default styles are loaded first, then every style of every collection goes through
      // validateStyle before the root part's children are visited.
      element.loadDefaultStyles(false);
      for (final StyleCollection sc : element.getDefaultStyles())
         {
         sc.forEach(this::validateStyle);
         }
      return super.visitRootPartStart(element, userData);
      }
   
   /* 
    * Validates the reference if a URI is given; returns false for a missing or empty URI.
    */
   private boolean checkReference(final Object element, final String uri, final ResourceType resourceType)
      {
      // The subclass result is returned only for a non-empty URI. Otherwise the result is false,
      // which partStart reads as a locally defined data node.
      if (uri != null && !uri.isEmpty())
         {
         return validateReference(element, uri, resourceType);
         }
      return false;
      }

   /**
    * The returned flag is what partStart uses to choose between the referenced and the local data
    * definition hook.
    */
   protected abstract boolean validateReference(Object element, String uri, ResourceType resourceType);

   /**
    * This overload is used for data definition scripts: expression is the dotted data path and
    * script is the definition's own script.
    */
   protected abstract void validateExpression(String expression, Object location, final String script);
   
   protected abstract void validateExpression(String expression, Object location);
   
   /**
    * alias is either the alias prefixed with "$" or, in the other cases, the value of
    * getAliasExpression().
    */
   protected abstract void validateForEach(Part part, String alias, String script);
   
   protected abstract void reportFixme(Comment comment, String text, CommentPriority commentPriority);
   
   protected abstract void reportTodo(Comment comment, String text, CommentPriority commentPriority);
   }
