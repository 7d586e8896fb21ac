package de.dorrevia.mtext.workbench.afpviewer.afp;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.paint.PaintResourceGroupSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryPageBuilder;
import de.dorrevia.mtext.afpbox.tools.wrap.AFPWrapObjectAsDocumentException;
import de.dorrevia.mtext.afpbox.tools.wrap.AFPWrapObjectAsDocumentWorker;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;
import de.dorrevia.mtext.afpbox.validator.AFPValidationReport;
import de.dorrevia.mtext.afpbox.validator.AFPValidator;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerEditor;
import de.dorrevia.mtext.workbench.afpviewer.editors.DocumentErrorHandler;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobGroup;

/**
 * Loads an AFP document including resource group and page extraction.
 */
public final class DocumentLoader
{
  /**
   * The device resolution.
   */
  public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();
  
  /**
   * Set on every reload from the platform context before extraction; PageExtractor and its
   * resource-group handler paint into it.
   */
  private AFPPaintContext mMainContext;
  private AFPObjectNode mDocumentRoot;
  private AFPObjectNode mWrapperRoot;
  /**
   * Starts empty so the first load has no previous positions to carry over.
   */
  private List<Page> mPages = Collections.emptyList();
  private List<Page> mOldPages = Collections.emptyList();
  private DocumentErrorHandler mErrorHandler;
  private AFPViewerEditor.MarkerRemover mMarkerRemover;

  
  /**
   * Creates an DocumentLoader object.
   * @param in the AFP file
   * @param errorHandler the error handler
   * @param markerRemover interface to remove previous validation markers
   * @throws Exception SF load errors
   */
  public DocumentLoader(InputStream in, DocumentErrorHandler errorHandler, AFPViewerEditor.MarkerRemover markerRemover) throws Exception
  {
    // Both handlers are assigned before the first reload because reloading can report errors and
    // start validation, which use them.
    mErrorHandler = errorHandler;
    mMarkerRemover = markerRemover;
    reloadFromInputStream(in);
  }
  
  /**
   * Returns the document root object.
   * @return document root object
   */
  public AFPObjectNode getDocumentRoot()
  {
    return mDocumentRoot;
  }
  
  /**
   * Returns the wrapper root object.
   * @return wrapper root object
   */
  public AFPObjectNode getWrapperRoot()
  {
    return mWrapperRoot;
  }

  /**
   * Reloads the document from the given stream.
   * @param in the AFP file
   * @throws Exception SF load errors
   */
  public void reloadFromInputStream(InputStream in) throws Exception
  {
    // load SFs
    AFPObjectNode documentRoot = AFPBoxDOMLayer.buildDOM(in);
    reloadFromModifiedDOM(documentRoot);
  }
  
  /** JobGroup to schedule a validation Job from the DocumentLoader. */
  private JobGroup jobGroup = new JobGroup("Validation group", 1, 1);

  /**
   * Runs the validator in a separate job. */
  public void validate() throws Exception
  {
    // The job works on this clone, not on mDocumentRoot, which a later reload replaces while the
    // job may still be waiting.
    AFPObjectNode clonedDocument = mDocumentRoot.clone();

    // take external resources from platform configuration
    AFPPaintResourceContext resourceContext = AFPViewerPlugin.getPlatformContext().getAFPPaintContext().mResourceContext;
    
    Job job = new Job("AFP Validation")
    {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        monitor.beginTask("Validation is running", -1);
        
        // Old markers are cleared inside the job, right before its own messages are reported, so
        // markers from two runs do not mix.
        mMarkerRemover.removeValidationMarkers();
        
        AFPValidationConfig validationConfig = new AFPValidationConfig();
        validationConfig.mExternalResourceContext = resourceContext;
        
        // Only default tasks whose simple class name is enabled in the preferences take part.
        List<Class<?>> enabledTasks = AFPValidator.defaultTasks().stream()
          .filter(task -> 
          {
            return AFPViewerPlugin.getPreferences().isValidationTaskEnabled(task.getSimpleName());
          })
          .collect(Collectors.toList());
          
        AFPValidationReport report = AFPValidator.validate(clonedDocument, validationConfig, enabledTasks);
        for(AFPValidationMessage message : report.getMessages())
        {
          // Called on the job thread, once per message.
          mErrorHandler.handleDocumentValidation(message);
        }
        
        monitor.done();
        return Status.OK_STATUS;
      }
    };
              
    // a job still planned for executing would validate an outdated clone,
    // therefore cancel jobs of this type planned for execution and schedule this one
    jobGroup.getActiveJobs().stream()
      .filter(j -> j.getState() == Job.WAITING)
      .forEach(Job::cancel);

    job.setJobGroup(jobGroup);
    job.schedule();
  }
  
  /**
   * Order matters: old pages must be saved before mPages is replaced, and the context must be set
   * before extraction uses it. Repositioning needs both lists.
   */
  public void reloadFromModifiedDOM(AFPObjectNode documentRoot) throws Exception
  {
    // build DOM
    mDocumentRoot = documentRoot;
    
    // save old pages
    mOldPages = new ArrayList<>(mPages);
    // Must be empty before extraction, which appends pages and checks emptiness to decide whether
    // to wrap.
    mPages = new ArrayList<>();
    
    // generate and update AFP paint context from AFPViewer platform context
    mMainContext = AFPViewerPlugin.getPlatformContext().getAFPPaintContext();
    
    extractResourcesAndPages();
    repositionPages();
    
    if(AFPViewerPlugin.getPreferences().isAutomaticValidateAFPEnabled())
    {
      validate();
    }
  }
  
  /**
   * Errors are reported and logged, not thrown. Pages added before a failure stay in mPages.
   */
  private void extractResourcesAndPages() throws IOException
  {
    try
    {
      // process resource groups
      mWrapperRoot = mDocumentRoot;
      // Each pass gets a new extractor because it carries begin-document state and resolves fields
      // against its own DOM.
      AFPBoxDOMLayer.newProcessor(mDocumentRoot).processAll(new PageExtractor(mDocumentRoot));
      
      if(mPages.isEmpty())
      {
        // no pages -> wrap the object as a document
        AFPWrapObjectAsDocumentWorker wrapWorker = new AFPWrapObjectAsDocumentWorker(mDocumentRoot);
        wrapWorker.setPaintContext(mMainContext);
        // With these settings the worker throws when there is nothing to wrap, but falls back to a
        // default size when the page size is missing. That exception leaves the viewer with no
        // pages and no error report.
        wrapWorker.setThrowIfNoContent(true);
        wrapWorker.setUseDefaultPageSizeInsteadOfException(true);
        mWrapperRoot = wrapWorker.run();
        
        // Second pass over the wrapped document, which now contains the pages.
        AFPBoxDOMLayer.newProcessor(mWrapperRoot).processAll(new PageExtractor(mWrapperRoot));
      }
    }
    catch(AFPWrapObjectAsDocumentException e)
    {
      // no pages found, don't do anything
    }
    catch(Exception e)
    {
      mErrorHandler.handleDocumentError(Messages.getString("AFPViewer.ErrorLoadingAFPFile"), null, e);      
      AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
    }
  }
  
  private void repositionPages()
  {
    // Pages beyond the old page count keep their initial position at 0,0.
    for(int i = 0; i < mPages.size(); i++)
    {
      if(mOldPages.size() > i)
      {
        // Keeps the old vertical offset and puts the left edge at 0. For example, width 600 gives
        // moveTo(300, y), and x = 300 - 600 / 2 = 0 when the page is unrotated.
        mPages.get(i).moveTo(
          mPages.get(i).getBoundsInDevice().width / 2, mOldPages.get(i).getBoundsInDevice().y);
      }
    }
  }

  /**
   * Processes SF events, looking for resources and pages.
   */
  private final class PageExtractor extends AbstractSFHandler
  {
    /**
     * One builder serves the whole pass, so medium maps and resources seen earlier are used for
     * every later page.
     */
    private final AFPSummaryPageBuilder mSummaryPageBuilder = new AFPSummaryPageBuilder();
    private final AFPObjectNode mDOM;

    /** Begin Document detected. */
    private boolean mIsDocument;

    public PageExtractor(AFPObjectNode dom)
    {
      mDOM = dom;
    }

    @Override
    public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
    {
      // Resource groups are handled whether or not a document has begun.
      if(typeID == 0xd3a8c6)
      {
        handleResourceGroup(processor);
      }
      else if(typeID == 0xd3a8a8)
      {
        mIsDocument = true;
      }
      else
      {
        // don't handle anything else until a begin document has been found
        if(!mIsDocument)
        {
          // Any other field before the begin-document field is ignored, including page fields.
          return;
        }
        
        if(typeID == 0xd3a8cc)
        {
          // inline medium map
          mSummaryPageBuilder.inlineMediumMap(processor);
        }
        else if(typeID == 0xd3abcc)
        {
          // IMM
          mSummaryPageBuilder.invokeMediumMap(processor);
        }
        else if(typeID == 0xd3a8ad)
        {
          // BNG
          handleBeginNamedPageGroup();
        }
        else if(typeID == 0xd3a9ad)
        {
          // ENG
          handleEndNamedPageGroup();
        }
        else if(typeID == 0xd3a8af)
        {
          // BPG
          handlePage(processor);
        }
      }
    }

    private void handleResourceGroup(AFPProcessor processor) throws IOException
    {
      try
      {
        PaintResourceGroupSFHandler paintResourceGroupHandler =
          new PaintResourceGroupSFHandler(mMainContext, mSummaryPageBuilder);
        // An IOException inside a resource group is reported, and extraction continues with the
        // next field.
        processor.processObject(paintResourceGroupHandler);
      }
      catch(IOException e)
      {
        // report exception
        mErrorHandler.handleDocumentError(Messages.getString("AFPViewer.ErrorLoadingAFPFile"), null, e);      
      }
    }

    private void handleBeginNamedPageGroup() throws IOException
    {
      // not supported so far
    }

    private void handleEndNamedPageGroup() throws IOException
    {
      // not supported so far
    }

    /**
     * Adds the currently pending page to the list of pages.
     * @param processor the processor positioned at the begin page field
     * @throws IOException if the page cannot be accessed or has no dimension
     */
    private void handlePage(AFPProcessor processor) throws IOException
    {
      StructuredField currentStructuredField = processor.current();
      // Only works if the processor walks the same DOM passed to this extractor. Fields from
      // another tree give null.
      AFPLeafNode beginPageNode = mDOM.getLeafNodeByStructuredField(currentStructuredField);

      if(beginPageNode == null)
      {
        throw new AFPDataException("Unable to access structure field " + currentStructuredField);
      }
      // The parent of the begin-page leaf is the page object that is painted later.
      AFPObjectNode pageRoot = beginPageNode.getParent();
      AFPSummary.AFPSummaryPage summaryPage = mSummaryPageBuilder.buildPage(pageRoot);

      if(summaryPage.mSize == null)
      {
        // This is caught in extractResourcesAndPages and ends the whole pass, not just this page.
        throw new AFPDataException("Missing page dimension.");
      }

      Page page = new Page(summaryPage, pageRoot, mMainContext.mReferenceDPI);
      mPages.add(page);
    }
  }
  
  public List<Page> getPages()
  {
    return mPages;
  }
  
  public AFPPaintContext getMainContext()
  {
    return mMainContext;
  }
}
