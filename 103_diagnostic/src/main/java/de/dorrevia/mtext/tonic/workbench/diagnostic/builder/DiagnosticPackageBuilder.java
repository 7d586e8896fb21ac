/*
 * Builds a zip diagnostic package for one template and test case. It decorates the workbench
 * resource provider with a dependency tracker, runs the template's data binding against the test
 * case, and formats the result once per requested destination into temporary files. It then widens
 * the set of tracked files through deep reference searches, referenced projects, the Configuration
 * ui folder and test users. It zips the exports, every tracked workspace file, two UML diagrams,
 * the protocol and the workspace logs. The single Protocol collects messages from every step, and
 * cancellation deletes the protocol file and the temporary exports before any zip is opened.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.builder;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.license.License;
import de.dorrevia.license.LicenseUser;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.ext.FileOutputPostProcessor;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.script.ScriptScopeManager;
import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentPropertiesContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableDocumentNameContext;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.serialize.ReaderUtil;
import de.dorrevia.mtext.tonic.format.MTextFormatterFactoryTonic;
import de.dorrevia.mtext.tonic.format.MTextFormatterTonic;
import de.dorrevia.mtext.tonic.format.data.DataBindingDefinitionLoader;
import de.dorrevia.mtext.tonic.format.data.DocumentDataBindingExecutor;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.testcase.DataSourceFactory;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.diagnostic.Messages;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.workbench.license.LicensePlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.intermediate.IFException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.xml.sax.SAXException;

/**
 * Holds one Protocol for its whole lifetime, and build closes that protocol when packaging
 * finishes or is canceled.
 */
public class DiagnosticPackageBuilder
{

  /**
   * Shared log for all steps; its file is packed as packagebuild.log, or deleted by discard.
   */
  private final Protocol mProtocol = new Protocol();
  
  public DiagnosticPackageBuilder()
  {
    super();
  }

  /**
   * The progress total is 100 plus 15 per destination: 15 per export, 50 after the resource
   * searches and about 50 for zipping, so 3 destinations give 145 ticks. If the named test case is
   * absent, the active one is used, then the default one.
   */
  public void build(File output, IFile template, String testCaseName, String[] destinations, IProgressMonitor progress) throws IOException
  {
    progress.beginTask(Messages.getString("DiagnosticPackageBuilder.createPackageJob"), 100 + destinations.length * 15);
    
    IProduct product = Platform.getProduct();
    String about = product.getProperty("aboutText");
    // Only the first line of the product's about text goes into the protocol.
    int lb = about.indexOf('\n');
    if(lb>-1)
    {
      about = about.substring(0, lb);
    }
    mProtocol.println(about);
    
    LicensePlugin plugin = LicensePlugin.getDefault();
    License license = plugin.getLicense();
    LicenseUser contact = license.getLicenseUser();
    mProtocol.println("Licensed to " + contact.getCompany().getOrganizationName());
    mProtocol.printSeparator();
    
    mProtocol.println("Diagnostic Package for '" + template + "', test case '" + testCaseName + "'");
    mProtocol.printSeparator();
    
    // While the tracker decorates the provider, resources loaded during binding, formatting and
    // the searches are recorded in it; the undecoration in the finally block restores the provider
    // even on failure.
    final DependencyTracker tracker = new DependencyTracker(mProtocol);
    final IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
    ResourceProviderDecorator.decorate(tracker, resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
    
    // Caches are dropped after decorating, so later loads go back through the provider, where the
    // tracker can see them.
    resourceProvider.dropCaches();
    
    // reset the cached script scopes
    new ScriptScopeManager(null, null).clearCaches();
    
    // Maps each zip entry name (file name plus suffix) to its temporary export; insertion order
    // keeps the destinations' order in the zip.
    final Map<String, File> outputFiles = new LinkedHashMap<String, File>();

    IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    
    // Receives the Configuration project, the template's project and every project they reference
    // transitively; used for the form.io search and for the partial UML diagram.
    HashSet<String> references = new HashSet<String>();
    addProjectReferences(workspaceRoot.getProject("Configuration"), references);
    addProjectReferences(workspaceRoot.getProject(template.getProject().getName()), references);
    
    try
    {
      FolderName project = FolderName.fromProjectName(template.getProject().getName());
      
      try
      {
        // The test case file is tracked only when it exists.
        IFile testCaseFile = TonicWorkbenchCommonUtils.getTestCaseFile(template);
        
        if (testCaseFile != null && testCaseFile.exists())
        {
          tracker.addFile(testCaseFile);
        }
        TestCases testCases = TonicWorkbenchCommonUtils.loadTestCases(testCaseFile);
        TestCase testCase = testCases.getTestCase(testCaseName);
        if (testCase == null)
        {
          testCase = testCases.getActiveTestCase();
          if (testCase == null)
          {
            testCase = testCases.getDefaultTestCase();
          }
        }
        if (testCase.getRoot() == null)
        {
          testCase.createDefaultRoot();
        }

        
        FolderName folder; 
        // if the template is not a direct child of the project, the folder name must contain the project-relative path
        if(template.getProject().equals(template.getParent()))
        {
          folder = project;
        }
        else
        {
          folder = new FolderName(project, template.getParent().getProjectRelativePath().toOSString());
        }

        DocumentName templateName = new DocumentName(folder, template.getName());
        DocumentDataBinding dataBinding = loadDataBinding(templateName, resourceProvider);
        
        // The data binding runs once, and the resulting root is reused for every destination.
        RootPartInstance rootInstance = executeDataBinding(project, dataBinding, testCase, resourceProvider);
        Root root = rootInstance.getRoot();
        RootPart rootPart = root.getRootPart();
        rootPart.reparent(root);
        
        // Canceling here deletes the protocol file and any exports; the output zip has not been
        // opened yet, so no package is written.
        if (progress.isCanceled())
        {
          discard(outputFiles);
          return;
        }
        
        FormatterConfiguration formatterConfiguration = UI.getInstance().getFormatterConfiguration(null);
        
        // A destination that cannot be created is logged and skipped. A failed export keeps its
        // temporary file in outputFiles, so whatever it wrote is still packed.
        for (String destinationName : destinations)
        {
          Destination destination;
          try
          {
            destination = formatterConfiguration.getDestination(destinationName);
          }
          catch (ConfigurationException e)
          {
            mProtocol.reportException("Unable to create destination '" + destinationName + "'", e);
            continue;
          }

          String fileName = getFileName(template.getName(), destinationName);
          String suffix = "." + FileOutputPostProcessor.getDefaultExt(destination);
          // The file name is only the temp-file prefix, so the temp name gains a random part; the
          // zip entry uses fileName plus suffix, e.g. "Letter.tonic (PDF) .pdf" if the extension
          // is "pdf".
          final File tempFile = File.createTempFile(fileName, suffix);
          outputFiles.put(fileName + suffix, tempFile);

          mProtocol.printSeparator();
          mProtocol.println("Exporting to " + tempFile);
          progress.subTask(MessageFormat.format(Messages.getString("DiagnosticPackageBuilder.exportDestinationTask"), destinationName));

          try (FileOutputStream outStream = new FileOutputStream(tempFile))
          {
            // The plugin's formatter destination is passed through and may be null; tonicFormat
            // only sets it when present.
            tonicFormat(templateName, root, testCase, resourceProvider, destination, outStream, 
                CommonPlugin.getInstance().getFormatterDestination());
          }
          catch(Exception e)
          {
            mProtocol.reportException("Export to " + destinationName + " failed. " + e.getMessage(), e);
          }
          progress.worked(15);
          if(progress.isCanceled())
          {
            discard(outputFiles);
            return;
          }

        }
      }
      catch (SerializationException | ProviderException | SAXException | MTextException e)
      {
        // Load or binding failures are logged, and the build goes on to the resource search, so
        // the package still holds what was tracked so far.
        mProtocol.reportException(e.getMessage(), e);
      }

      mProtocol.printSeparator();
      mProtocol.println("Scanning resources to find additional references");
      progress.subTask(Messages.getString("DiagnosticPackageBuilder.deepSearchTask"));
      DeepReferenceSearch deepSearch = new DeepReferenceSearch(resourceProvider, tracker);
      // Only models, templates, style collections and data models are deep-searched; a
      // CoreException on one file is dropped, and the loop continues.
      for(IFile file : tracker)
      {
        ResourceType type = ResourceType.fromFilename(file.getName());
        if(type==ResourceType.TONIC_MODEL || type==ResourceType.TONIC_TEMPLATE || type==ResourceType.STYLE_COLLECTION || type==ResourceType.DATA_MODEL)
        {
          try
          {
            deepSearch.search(file, progress, mProtocol);
          }
          catch(CoreException e)
          {
            // ignored
          }
        }
        if(progress.isCanceled())
        {
          discard(outputFiles);
          return;
        }
      }
      
      mProtocol.printSeparator();
      mProtocol.println("Searching for form.io resources");
      progress.subTask(Messages.getString("DiagnosticPackageBuilder.deepSearchTask"));
      // The visitor adds the files it selects from each referenced project to the tracker; a
      // project that cannot be walked is logged and skipped.
      DeepSearchResourceVisitor search = new DeepSearchResourceVisitor(tracker);
      for(String projectName : references)
      {
        try
        {
          workspaceRoot.getProject(projectName).accept(search);
        }
        catch(CoreException e)
        {
          mProtocol.reportException("Unable to walk the project references", e);
        }
      }
      
      IProject configurationProject = workspaceRoot.getProject("Configuration");
      IFolder ui = configurationProject.getFolder("ui");
      if(ui.exists())
      {
        try
        {
          // Returning true descends into subfolders, so every file under Configuration/ui is
          // tracked.
          ui.accept(resource -> {
            if(resource instanceof IFile)
            {
              tracker.addFile((IFile)resource);
            }
            return true;
          });
        } catch (CoreException e)
        {
          mProtocol.reportException("Unable to walk the ui folder", e);
        }
      }
      
      IFile testUsers = configurationProject.getFile("TestUsers.xml");
      if(testUsers.exists())
      {
        tracker.addFile(testUsers);
      }
      
      // The resolved names are discarded; these calls go through the decorated provider so the
      // tracker records the two layout modification files.
      try
      {
        // ensure the editor layout modifications are in the package, even if there is no model and no template using them
        resourceProvider.resolveResourceName(project, new DocumentName(FolderName.fromPath("ui"), "editor.layout.modifications.xml"), ResourceType.GENERIC);
        resourceProvider.resolveResourceName(project, new DocumentName(FolderName.fromPath("ui"), "editor.layout.modifications.js"), ResourceType.GENERIC);
      }
      catch (InvalidFolderNameException | ProviderException e)
      {
        mProtocol.reportException("Unable to read editor.layout.modifications.xml", e);
      }
      
      // One block of 50 ticks covers the whole search phase.
      progress.worked(50);
    }
    finally
    {
      ResourceProviderDecorator.undecorate(tracker, resourceProvider);
    }
    
    progress.subTask(Messages.getString("DiagnosticPackageBuilder.createZipTask"));
    double done = 0;
    // The zip phase is meant to add about 50 ticks in total. For example, 2 exports and 98 tracked
    // files give a step of 0.5 per entry, while 200 entries give 0.25 per entry.
    double step = 50 / (double)(outputFiles.size() + tracker.size());
    // try-with-resources closes the package and its zip stream even when an entry fails.
    try(DiagnosticPackage pck = new DiagnosticPackage(new ZipOutputStream(new FileOutputStream(output))))
    {
      
      for(Map.Entry<String, File> entry : outputFiles.entrySet())
      {
        pck.appendInfoFile(entry.getKey(), entry.getValue());
        done = reportProgress(done, step, progress);
      }

      for (IFile f : tracker)
      {
        try
        {
          pck.appendWorkspaceFile(f);
          done = reportProgress(done, step, progress);
        }
        catch (CoreException e)
        {
          // An unreadable workspace file aborts the build: protocol and exports are deleted and
          // the CoreException is rethrown wrapped in an IOException.
          discard(outputFiles);
          throw new IOException(e);
        }
      }
      
      // The diagrams are built before the protocol is closed, so their messages still reach
      // packagebuild.log.
      buildUML(workspaceRoot, references, pck);
      
      // Closing first completes the protocol file before it is copied into the zip.
      mProtocol.close();
      pck.appendInfoFile("packagebuild.log", mProtocol.getProtocolFile());

      URI workspaceUri = workspaceRoot.getLocationURI();
      File workspace = new File(workspaceUri);
      pck.appendInfoFile(".log", new File(workspace, ".metadata/.log"));
      
      // "log" is relative to the process working directory; each file in it is added under its
      // bare name.
      File wblog = new File("log");
      if(wblog.exists())
      {
        for(File log : wblog.listFiles())
        {
          pck.appendInfoFile(log.getName(), log);
        }
      }
    }
    
    progress.done();
    
    // After the zip is closed, discard closes the protocol again and deletes its file and all
    // temporary exports.
    discard(outputFiles);
  }

  /**
   * Writes two diagrams of the workspace: one over all projects and one limited to the collected
   * references. Each goes to its own temp file, which is appended to the package and then deleted.
   */
  private void buildUML(IWorkspaceRoot workspaceRoot, HashSet<String> references, DiagnosticPackage pck) throws IOException, FileNotFoundException
  {
    PlantUMLBuilder umlBuilder = new PlantUMLBuilder();
    
    File umlFile = File.createTempFile("WorkspaceUML", ".wsd");
    try(OutputStream out = new FileOutputStream(umlFile))
    {
      umlBuilder.build(mProtocol, workspaceRoot, "Workspace UML Diagram (complete)", project -> true, out);
    }
    pck.appendInfoFile("WorkspaceUMLComplete.wsd", umlFile);
    
    umlFile.delete();
    umlFile = File.createTempFile("WorkspaceUML", ".wsd");
    try(OutputStream out = new FileOutputStream(umlFile))
    {
      // Keeps a project when its name, after removeProjectFragment, is one of the collected
      // reference names.
      umlBuilder.build(mProtocol, workspaceRoot, "Workspace UML Diagram (partial)", project -> references.contains(FolderName.removeProjectFragment(project.getName(), null)), out);
    }
    pck.appendInfoFile("WorkspaceUMLPartial.wsd", umlFile);
    
    umlFile.delete();
  }
  
  
  /**
   * Depth-first walk adding each project name before descending, so cycles end. If A references B
   * and B references A, A and B are added and the walk stops at A. A project whose references
   * can't be read is logged, and its branch is skipped.
   */
  private void addProjectReferences(IProject project, HashSet<String> references)
  {
    references.add(project.getName());
    try
    {
      for(IProject ref : project.getReferencedProjects())
      {
        if(!references.contains(ref.getName()))
        {
          addProjectReferences(ref, references);
        }
      }
    }
    catch (CoreException e)
    {
      mProtocol.println("Unable to read references of " + project.getName() + ". " + e.getMessage());
    }
  }
  
  /**
   * Carries the fractional remainder between calls and reports only whole ticks. With step 0.4,
   * calls one and two return 0.4 and 0.8; call three reaches 1.2, reports 1 and returns 0.2.
   */
  private double reportProgress(double done, double step, IProgressMonitor progress)
  {
    done += step;
    int worked = (int)done;
    if(worked>0)
    {
      progress.worked(worked);
      done -= worked;
    }
    return done;
  }
  
  /**
   * Closes the protocol and deletes its file and every temporary export; the output zip is not
   * touched.
   */
  private void discard(Map<String, File> outputFiles)
  {
    mProtocol.close();
    mProtocol.getProtocolFile().delete();
    for(File f : outputFiles.values())
    {
      f.delete();
    }
  }
  
  /**
   * URL-encodes the destination name for use in a file name prefix. "PDF A/1" becomes "PDF+A%2F1",
   * giving "Letter.tonic (PDF+A%2F1) " with the trailing space.
   */
  private String getFileName(String templateName, String destinationName)
  {
    StringBuilder result = new StringBuilder(templateName);
    result.append(" (");
    result.append(URLEncoder.encode(destinationName, StandardCharsets.UTF_8));
    result.append(") ");
    return result.toString();
  }
  
  /**
   * Serializes the root as XML into an in-memory writer and returns the text as UTF-8 bytes, which
   * become the content's tonic part.
   */
  private byte[] getSerializedRoot(Root root) throws SerializationException, XMLStreamException, FactoryConfigurationError, UnsupportedEncodingException
  {
    Writer out = new StringWriter();
    XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
    new de.dorrevia.mtext.tonic.serialize.Writer().write(root, new XMLStreamWriterOutput(streamWriter));
    return out.toString().getBytes("UTF-8");
  }
  
  private void tonicFormat(
      DocumentName docName, 
      Root root, 
      TestCase testCase, 
      IResourceProvider resourceProvider, 
      Destination destination, 
      OutputStream outputStream, 
      Destination formatterDestination) 
          throws SerializationException, XMLStreamException, FactoryConfigurationError, FOPException, IOException, IFException, ExtensionException, ConfigurationException
  {
    // Each call builds its own factory and formatter. The default language comes from the global
    // default locale's string form, e.g. "de_DE" for Locale.GERMANY.
    FormatterConfiguration formatterConfiguration = UI.getInstance().getFormatterConfiguration(null);
    DocumentUserInformationProvider documentUserInformation = CommonPlugin.getInstance().getDocumentUserInformationProvider();
    MTextFormatterFactoryTonic factory = new MTextFormatterFactoryTonic(formatterConfiguration, resourceProvider, documentUserInformation);
    Locale defaultLocale = formatterConfiguration.getGlobal().getDefaultLocale();
    Language defaultLanguage = Language.fromString(defaultLocale.toString());
    
    MTextFormatterTonic formatter = factory.createFormatter(destination, destination.getRendererMimeType(), null, defaultLanguage);
    
    if(formatterDestination != null)
    {
      formatter.setFormatterDestination(formatterDestination);
    }
    
    Content content = new Content();
    
    // the content.xml holds only the serialized root
    content.setTonicContent(getSerializedRoot(root));
    
    // now copy the rest of the embedded resources
    EmbeddedObjects designerEmbeddedObjects = testCase.getEmbeddedObjects();
    // Copies every embedded object of the test case into the content under its own entry name.
    Iterator<String> entryNames = designerEmbeddedObjects.getEntryNames();
    while(entryNames.hasNext())
    {
      String entryName = entryNames.next();
      if("/content.xml".equals(entryName))
      {
        // already added above...
        continue;
      }
      AbstractContentData entry = designerEmbeddedObjects.getEntry(entryName);
      content.setEntry(entryName, entry);
    }
    
    DocumentMetadata metadata = new DocumentMetadata(docName);
    
    /* If there is a context containing the designer roots these must be suppressed while formatting the tonic file */
    ContextRegistry contextRegistry = ContextRegistry.getInstance();
    // The same list is pushed back in the finally block, so the registry regains these contexts
    // even if formatting throws.
    List<DesignerContext> designerContexts = contextRegistry.getAll(DesignerContext.class);
    for(DesignerContext dc : designerContexts)
    {
      contextRegistry.remove(DesignerContext.class, dc);
    }
    
    try
    {
      // Zero pages counts as failure; the thrown MTextFormatException is caught and logged by
      // build's export loop.
      int pages = formatter.format(metadata, content, outputStream);
      if(pages==0)
      {
        String message = MessageFormat.format("Formatting the document \"{0}\" did not produce any pages.", docName.getName());
        throw new MTextFormatException(MTextFormattingErrorType.POSTPROCESSOR_ERROR, message, message);
      }
    }
    finally
    {
      for(DesignerContext dc : designerContexts)
      {
        contextRegistry.push(DesignerContext.class, dc);
      }
    }
  }
  
  /**
   * Loads the template through the decorated provider, so it is tracked. It reads its RootPart
   * against a fresh Root, derives the data binding definition from it, and wraps that in a binding
   * tied to the same provider.
   */
  private DocumentDataBindingImpl loadDataBinding(DocumentName templateName, IResourceProvider resourceProvider) throws ProviderException, SerializationException, IOException, SAXException
  {
    IDocumentResource resource = (IDocumentResource)resourceProvider.loadResource(null, templateName, ResourceType.TONIC_TEMPLATE);
    RootPart rootPart = (RootPart)ReaderUtil.readResource(resource.getStream(), RootPart.class, Root.builder().build());
    
    DataBindingDefinition dataBindingDefinition = new DataBindingDefinitionLoader().load(templateName, rootPart);
    
    return new DocumentDataBindingImpl(templateName, dataBindingDefinition, resourceProvider);
  }
  
  /**
   * Returns whether a context was pushed, so the caller pops it only then. A missing resource, an
   * IOException or a ProviderException yields false with nothing pushed.
   */
  private boolean pushSystemEnvironmentPropertiesContext(IResourceProvider resourceProvider)
  {
    Properties envProperties = new Properties();
    SystemEnvironmentPropertiesContext ctx = null;
    try
    {
      de.dorrevia.mtext.resource.IResource envPropertiesResource = resourceProvider.loadResource(null, 
          ConfigurationResourceUtils.CONFIGURATION_MTEXT_PROPERTIES_NAME, 
          ResourceType.CONFIGURATION);
      if (envPropertiesResource == null)
      {
        // no configuration properties, so no context is registered
        return false;
      }
      try (InputStream in = envPropertiesResource.getStream())
      {
        envProperties.load(in);
      }
      @SuppressWarnings("unchecked")
      Map<String, String> envPropertiesMap = (Map<String, String>) (Map<?, ?>) envProperties;
      ctx = new SystemEnvironmentPropertiesContext(envPropertiesMap);
      ContextRegistry.getInstance().push(SystemEnvironmentPropertiesContext.class, ctx);
      return true;
    }
    catch (IOException | ProviderException e)
    {
      return false;
    }
  }
  
  /**
   * Pushes the exception handler, document name, optional environment properties, base folder and
   * designer contexts, then runs the binding against the current user. Each push has a matching
   * pop in a finally block, so the registry is restored even when execution throws.
   */
  private RootPartInstance executeDataBinding(FolderName base, DocumentDataBinding dataBinding, TestCase testCase, IResourceProvider resourceProvider) throws MTextException, IOException
  {
    ContextExceptionHandler handler = new PrintProtocolExceptionHandler(mProtocol);
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);

    // The document name context gets the test case name, or null without a test case.
    ContextRegistry.getInstance().push(SystemScriptableDocumentNameContext.class, new SystemScriptableDocumentNameContext(testCase != null ? testCase.getName() : null));

    boolean envProps = pushSystemEnvironmentPropertiesContext(resourceProvider);

    // The base context supplies the template's project folder.
    ContextRegistry.getInstance().push(BaseContext.class, new BaseContext()
    {
      protected de.dorrevia.mtext.resource.FolderName getBase()
      {
        return base;
      }
    });

    try
    {
      // The designer context is present only while the binding executes; tonicFormat later removes
      // any designer contexts while it formats.
      ContextRegistry.getInstance().push(DesignerContext.class, new DesignerContext()
      {
      });
      try
      {
        DocumentUserInformationProvider documentUserInformation = CommonPlugin.getInstance().getDocumentUserInformationProvider();
        String guid = documentUserInformation.getCurrent().getGuid();
        
        if (testCase != null)
        {
            // Test case data sources and parameters are applied to the binding before it is
            // executed.
            fillDataBindingProperties(testCase, dataBinding, resourceProvider);
        }
        
        DocumentDataBindingExecutor executor = new DocumentDataBindingExecutor();
  
        RootPartInstance instanceFromDataBinding = executor.getInstanceFromDataBinding(dataBinding, documentUserInformation, guid, resourceProvider, true);
        return instanceFromDataBinding;
      }
      finally
      {
        ContextRegistry.getInstance().pop(DesignerContext.class);
      }
    }
    finally
    {
      ContextRegistry.getInstance().pop(BaseContext.class);
      ContextRegistry.getInstance().pop(SystemScriptableDocumentNameContext.class);
      if(envProps)
      {
        ContextRegistry.getInstance().pop(SystemEnvironmentPropertiesContext.class);
      }
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
  }
  
  /**
   * Returns false, changing nothing, when the test case has no data source properties. Otherwise
   * it tries to create each named data source; a failed creation is reported through Debug, and
   * that source stays unset. Each parameter is read from "TEST_PARAMETERS.<name>". For parameter
   * customerId, the value "42" is set, while a missing or empty value leaves the parameter
   * untouched.
   */
  private boolean fillDataBindingProperties(TestCase testCase, DocumentDataBinding dataBinding, final IResourceProvider resourceProvider)
  {
    DataSourceProperties dataSourceProperties = testCase.getDataSourceProperties();
    if (dataSourceProperties != null)
    {
      Iterator<String> iterator = dataBinding.getDataSourceNames();
      while (iterator.hasNext())
      {
        String dataSourceName = iterator.next();
        DataSource dataSource = null;
  
        // Opens URIs as document resource names through the provider, so these loads are tracked
        // too; a ProviderException is rethrown wrapped in an IOException.
        DataSourceFactory.ResourceAccessor resourceAccessor = new DataSourceFactory.ResourceAccessor()
        {
          @Override
          public InputStream open(String uri) throws IOException
          {
            try
            {
              de.dorrevia.mtext.resource.IResource resource = resourceProvider.loadResource(null, DocumentName.fromResourceName(uri), ResourceType.GENERIC);
              return resource.getStream();
            }
            catch (ProviderException e)
            {
              throw new IOException(e);
            }
          }
        };
  
        try
        {
          dataSource = DataSourceFactory.createDataSource(dataSourceName, dataSourceProperties, StandardCharsets.UTF_8, resourceAccessor);
        }
        catch (Exception e)
        {
          Debug.reportException(e.getLocalizedMessage(), e);
        }
        if (dataSource != null)
        {
          dataBinding.setDataSource(dataSourceName, dataSource);
        }
      }
      
      Iterator<String> parameterIterator = dataBinding.getParameterNames();
      while(parameterIterator.hasNext())
      {
        String paramName = parameterIterator.next();
        String value = dataSourceProperties.getProperty("TEST_PARAMETERS."+paramName); 
        if(value!=null && value.length()>0)
        {
          dataBinding.setParameter(paramName, value);
        }
      }
      return true;
    }
    return false;
  }
  
}
