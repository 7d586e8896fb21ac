/*
 * Reads Tonic template XML into an Element tree and validates that tree. getElementClass maps the
 * root XML element name to a DOM class. validate reads workbench preferences and the file's
 * deprecation state, then checks the lengths of Part titles and descriptions. It then loads the
 * folder's project metadata, builds a ReferenceChecker and a data node access validator, and walks
 * the tree with a DOMValidator. During the walk, a handler that drops resource loading errors is
 * pushed onto the ContextRegistry and popped afterwards, so that shared handler stack must stay
 * balanced.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.common.preferences.MarkerType;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;
import de.dorrevia.mtext.workbench.common.util.MTextValidationUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.preference.IPreferenceStore;

public class DOMCompiler extends AbstractTonicCompiler<Element> implements MTextCompiler
{
  /**
   * Shared no-op validator. It is used when all three data model marker preferences are off, and
   * DOMValidator also uses it while extensions are visited.
   */
  public static final DataNodeAccessValidator DUMMY_DATANODE_ACCESS_VALIDATOR = new DataNodeAccessValidator.DummyDataNodeAccessValidator();
  
  public static final String TONIC_TASK_COUNTER = "Counter";

  @Override
  protected Class<Element> getElementClass(XMLStreamReader xmlStream, XMLStreamReaderInput input)
    throws SerializationException, ClassNotFoundException
  {
    // The element name is read from xmlStream after this call, and the boolean returned by hasNext
    // is ignored.
    input.hasNext();
    final QName name = xmlStream.getName();
    final String elementName = name.getLocalPart();

    final Class elementClass;
    try
    {
      // Names ending in "Part" resolve in Part's package, and all others resolve under
      // de.dorrevia.mtext.tonic.dom. For example, "RootPart" becomes Part's package plus
      // ".RootPart". An unknown name is rethrown as SerializationException carrying the element
      // name.
      if (elementName.endsWith("Part"))
        elementClass = Class.forName(Part.class.getPackage().getName() + "." + elementName);
      else
        elementClass = Class.forName("de.dorrevia.mtext.tonic.dom." + elementName);
    }
    catch (final ClassNotFoundException e)
    {
      throw new SerializationException(MessageFormat.format(Messages.getString("DOMCompiler.InvalidTemplate"), elementName), //$NON-NLS-1$
        e);
    }
    return elementClass;
  }

  @Override
  protected void validate(DocumentName fileName, Element element, ProblemReporter problemReporter, ReferenceIndexer refIndexer)
  {
    final IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();

    // in a deprecated folder, deprecation is only checked if this option is set.
    final boolean checkDeprecationIfDeprecated = preferenceStore.getBoolean("checkDeprecationIfDeprecated");
    
    // When this marker setting is off, checkDeprecated is false whatever the file's own
    // deprecation state.
    final boolean solveReferenceToDeprecatedDatamodelNodeMarker = CommonPlugin.getInstance().isSolveDeprecatedResourcesMarker(preferenceStore);
    final boolean checkDeprecated;
    if (solveReferenceToDeprecatedDatamodelNodeMarker)
    {
      final boolean isDeprecated = WorkspaceMetadataIndex.getInstance().readDeprecation(fileName) != null;
      // With the marker on, a file with no deprecation entry gives true. A deprecated file takes
      // the value of checkDeprecationIfDeprecated, so with that option off it is validated with
      // checkDeprecated false.
      checkDeprecated = isDeprecated ? checkDeprecationIfDeprecated : true;
    }
    else
      checkDeprecated = false;

    // Only Part elements carry a title and a description. Each value or translation that fails its
    // length check is reported as too long under the matching property name.
    if (element instanceof Part)
    {
      validateLocalizable(((Part)element).getTitle(), this::validateTitle, (value, language) -> problemReporter.valueTooLong(element,
        Messages.getString("DOMCompiler.TitleProperty"), language)); //$NON-NLS-1$
      validateLocalizable(((Part)element).getDescription(), this::validateDescription, (value, language) -> problemReporter.valueTooLong(element,
        Messages.getString("DOMCompiler.DescriptionProperty"), language)); //$NON-NLS-1$
    }

    final IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
    MetadataNodeInstance projectMetadata = null;
    try
    {
      // The metadata document is looked up by METADATAFILENAME in the same folder as the validated
      // file.
      final FolderName parentFolder = fileName.getFolderName();
      final DocumentName projectMetadataDocumentName = new DocumentName(parentFolder, MetadataBuilder.METADATAFILENAME);
      projectMetadata = ResourceMetadataProvider.loadResourceMetadata(projectMetadataDocumentName, ResourceType.TONIC_TEMPLATE, workbenchResourceProvider, true,
        false);
    }
    catch (ProviderException | IOException e)
    {
      // A read failure is only logged. projectMetadata stays null and validation continues without
      // it.
      CommonPlugin.logError(getClass(), "Error reading project metadata", e);
    }
    // The project folder of the file becomes the checker's base, which DOMValidator later uses to
    // list style collections.
    final ReferenceChecker refChecker = new ReferenceChecker(fileName.getFolderName().getProjectFolder(), workbenchResourceProvider, checkDeprecated);
    final DataNodeAccessValidator dataNodeAccessValidator;
    // A real validator is built only if at least one of the three marker preferences is enabled.
    // Otherwise the shared dummy is used and project metadata is never added.
    if(shouldRunDataNodeAccessValidator(preferenceStore)) 
    {
      dataNodeAccessValidator = new DefaultDataNodeAccessValidator(refChecker, problemReporter, checkDeprecated, true);
      if (projectMetadata != null)
        dataNodeAccessValidator.addProjectMetadata(projectMetadata);
    }
    else 
    {
      dataNodeAccessValidator = DUMMY_DATANODE_ACCESS_VALIDATOR;
    }
    
    // Pending-load and loader errors are swallowed, so an unavailable resource does not stop
    // validation. Other exceptions go to the last registered handler other than this one, searched
    // from the end of the registry's list, and are dropped if no such handler exists.
    final ResourceLoaderExceptionHandler ignoreResourceErrors = new ResourceLoaderExceptionHandler()
    {
      @Override
      public void handleUncategorizedException(Exception e)
      {
        final List<ContextExceptionHandler> all = ContextRegistry.getInstance().getAll(ContextExceptionHandler.class);
        for (int i = all.size() - 1; i >= 0; i--)
        {
          final ContextExceptionHandler h = all.get(i);
          // Skipping itself keeps the exception from coming back to this handler, which is the one
          // pushed for the walk.
          if (h != this)
          {
            h.handleUncategorizedException(e);
            return;
          }
        }
      }
      
      @Override
      public void handleResourceLoadPending(ResourceLoadPendingException e)
      {  
      }
      
      @Override
      public void handleResourceLoaderException(ResourceLoaderException e)
      {  
      }
    };
    DOMValidator validator = new DOMValidator(refChecker, problemReporter, refIndexer, dataNodeAccessValidator);
    // The handler is pushed just before the walk and popped in finally, so it is active only for
    // this element and is removed even when the visit throws.
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, ignoreResourceErrors);
    try
    {
      element.accept(validator, null);
    }
    catch (DOMVisitorException e)
    {
      // A visitor failure is logged and ends validation of this file without being rethrown.
      CommonPlugin.logError(getClass(), "Error validating " + fileName, e); //$NON-NLS-1$
    }
    finally
    {
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
  }

  /**
   * Returns true if any of the three marker preferences differs from NONE, compared ignoring case.
   * For example "none", "NONE" and "None" all count as off, and any other value in one of them
   * gives true.
   */
  private static boolean shouldRunDataNodeAccessValidator(IPreferenceStore preferenceStore)
 {
    return  !preferenceStore.getString("referenceToDeprecatedDatamodelNodeMarker").equalsIgnoreCase(MarkerType.NONE.name())
            || !preferenceStore.getString("syntaxErrorInJavascriptExpressionMarker").equalsIgnoreCase(MarkerType.NONE.name())
            || !preferenceStore.getString("referenceToNonExistingDatamodelNodeMarker").equalsIgnoreCase(MarkerType.NONE.name());
  }
  
  private boolean validateTitle(String value)
  {
    return !MTextValidationUtils.isInvalidTitleLength(value);
  }
  
  private boolean validateDescription(String value)
  {
    return !MTextValidationUtils.isInvalidDescriptionLength(value);
  }

  /**
   * Tests the base value and then every translation. The base value is reported with a null
   * language and each translation with its own language. A null Localizable is skipped.
   */
  private void validateLocalizable(Localizable value, Predicate<String> validation, BiConsumer<String, Language> onError)
  {
    if (value == null)
      return;
    if (!validation.test(value.getValue()))
      onError.accept(value.getValue(), null);
    for (final Translation t : value.getTranslations())
    {
      if (!validation.test(t.getValue()))
        onError.accept(t.getValue(), t.getLanguage());
    }
  }
}
