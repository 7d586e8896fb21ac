/*
 * Runs an incremental build that hands each changed workspace file to the compiler contributions
 * registered for its resource type, then keeps recompiling the files those compilers report as
 * affected. The constructor reads the extension registry once and fills a map from resource type
 * to a list of compilers. compile creates a Builder visitor that walks the delta, queues files
 * whose content was added or changed, records removed files, and keeps folder-name error markers
 * in sync. Builder.finish then loops between asking compilers for affected files through the
 * source index and compiling them, until a round finds nothing new. It then calls finish on the
 * compilers of every touched type and rethrows the last error seen.
 */
package de.dorrevia.mtext.workbench.common.nature;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler.ChangeType;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;

public class MTextProjectBuilder extends AbstractProjectBuilder {

  /**
   * One contribution can sit in several lists when its resourceType attribute names several types,
   * and nothing filters duplicates within a list.
   */
  private final HashMap<WorkbenchResourceType,CompilerList> mCompilers = new HashMap<WorkbenchResourceType, CompilerList>();

  /**
   * Creates the list for a type on first use, so a type appears in the map only if at least one
   * compiler was registered for it.
   */
  void addCompiler(WorkbenchResourceType resourceType, MTextCompiler compiler) {
    CompilerList compilerList = mCompilers.get( resourceType );
    if( compilerList == null ) {
      compilerList = new CompilerList();
      mCompilers.put( resourceType, compilerList );
    }
    compilerList.add( compiler );
  }

  /**
   * Instantiates the "class" attribute of every configuration element of the compiler extension
   * point; a contribution that fails to load is logged and skipped, so one bad plug-in does not
   * stop the builder from being created.
   */
  public MTextProjectBuilder() {
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint point = registry.getExtensionPoint( "de.dorrevia.mtext.common.mtextCompiler" );
    IExtension[] extensions = point.getExtensions();
    for( int i = 0; i < extensions.length; i++ ) {
      IExtension extension = extensions[ i ];
      IConfigurationElement[] elements = extension.getConfigurationElements();
      for( int j = 0; j < elements.length; j++ ) {
        try {
          MTextCompiler contributor = (MTextCompiler) elements[ j ].createExecutableExtension( "class" );
          String resourceTyes = elements[ j ].getAttribute( "resourceType" );
          // A missing or empty resourceType attribute registers the compiler under UNKNOWN.
          if( resourceTyes == null || resourceTyes.length() == 0 ) {
            addCompiler( WorkbenchResourceType.UNKNOWN, contributor );
          }
          else {
            // The attribute is a comma list, so "MODEL,IMAGE" registers one instance under both
            // types; tokens are not trimmed, so "MODEL, IMAGE" makes valueOf fail on " IMAGE",
            // which is logged and skipped.
            StringTokenizer tok = new StringTokenizer( resourceTyes, "," );
            while( tok.hasMoreTokens() ) {
              String type = tok.nextToken();
              WorkbenchResourceType resourceType;
              try {
                resourceType = WorkbenchResourceType.valueOf( type );
              }
              catch( IllegalArgumentException iae ) {
                // valueOf throws rather than returning null for an unknown name, so null is used
                // here as the marker for an invalid token.
                resourceType = null;
              }
              if( resourceType == null ) {
                CommonPlugin.logError( MTextProjectBuilder.class, "Invalid resource type " + type + " configured for " + contributor.getClass() );
              }
              else {
                addCompiler( resourceType, contributor );
              }
            }
          }
        }
        catch( CoreException e ) {
          String name = elements[ j ].getContributor().getName();
          CommonPlugin.logError( NewMTextProjectWizard.class, "Failed to create compiler contributor for " + name, e );
        }
      }
    }
  }

  /**
   * Returns null, so no other projects are requested for delta tracking; the elapsed time is
   * logged in the finally block even when compiling throws.
   */
  public IProject[] compile( IResourceDelta delta, IProgressMonitor monitor ) throws CoreException {
    long start = System.currentTimeMillis();
    try {
      Builder builder = new Builder( monitor );
      builder.compile( delta );
      builder.finish();
    }
    finally {
      long end = System.currentTimeMillis();
      CommonPlugin.logTrace( getClass(), "Compiled " + delta + " in " + ( end - start ) + "ms" );
    }
    return null;
  }

  //-------------------------------------------------------
  
  public static class NameTooLong {
    /**
     * Limit in UTF-8 bytes that applied to the name.
     */
    private final int mExpected;
    /**
     * Actual UTF-8 byte length of the name, always greater than mExpected when built by
     * checkMaxNameLength.
     */
    private final int mFound;
    public NameTooLong(int expected, int found) {
      mExpected = expected;
      mFound = found;
    }
    public int getExpected() {
      return mExpected;
    }
    public int getFound() {
      return mFound;
    }
  }  

  /**
   * Measures the name in UTF-8 bytes, not characters, so "ä" counts as 2. For MODEL a 96-byte name
   * returns null and a 97-byte name returns NameTooLong(96, 97); METADATA_CONTAINER allows 96 + 9
   * = 105 bytes. Types not listed keep maxLength at -1 and always return null.
   */
  public static NameTooLong checkMaxNameLength(IFile file) {
    WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
    int maxLength = -1;
    switch(resourceType) {
      case DATA_MODEL :
      case MODEL : 
      case IMAGE : 
      case INSERTION_POINT_RULES :
        maxLength = 96;
        break;
      case METADATA_CONTAINER :
        maxLength = 96 + ".metadata".length();
        break;
      case TRANSLATION :
        maxLength = 128; 
        break;
      default :
        break;
    }
    if(maxLength > -1) {
      String name = file.getName();
      try {
        int length = name.getBytes("UTF-8").length;
        if(length <= maxLength) {
          return null;
        }
        return new NameTooLong(maxLength, length);
      }
      catch(UnsupportedEncodingException utfe) {
        // ignore;
      }
    }
    return null;
  }
  
  /**
   * Builds an error with no line or character position (-1) whose message gets the found length
   * first and the limit second; null means the name is within its limit.
   */
  public static ErrorMarkerInfo checkNameTooLongError(IFile file){
    NameTooLong e = checkMaxNameLength(file);
    if(e != null) {
      String message = Messages.format("MTextProjectBuilder.ResourceNameTooLong", 
                                       Integer.valueOf(e.getFound()), 
                                       Integer.valueOf(e.getExpected()));
      return new ErrorMarkerInfo(-1, -1, -1, message, SEVERITY_ERROR);
    }
    return null;
  }
  
  /**
   * The decision comes from FolderName.validatePath; this method only measures the UTF-8 byte
   * length for the message, which always quotes 128 as the limit.
   */
  private static ErrorMarkerInfo checkFolderNameTooLongError(IContainer folder){
    String folderName = folder.getName();
    if(FolderName.PathValidationError.FOLDER_NAME_TOO_LONG.equals(FolderName.validatePath(folderName, true))) {
      int length = -1;
      try {
        byte[] bytes = folderName.getBytes("UTF-8");
        length = bytes.length;
      }
      catch(UnsupportedEncodingException e) {
        // Java platforms must support UTF-8, so in practice this path does not run.
        return null; // don't report anything
      }
      String message = Messages.format("MTextProjectBuilder.FolderNameTooLong", 
                                       Integer.valueOf(length), 
                                       Integer.valueOf(128));
      return new ErrorMarkerInfo(-1, -1, -1, message, SEVERITY_ERROR);
    }
    return null;
  }
  
  /**
   * Delegates to the compilers of the file's type; a type with no compilers adds nothing to
   * resultSet.
   */
  public  void getAffectedResources(SourceIndexHandle searchHandle, 
                                    IFile resource, 
                                    IProgressMonitor monitor, 
                                    ChangeType changeType, 
                                    Map<IFile,ChangeType> compiled, 
                                    Set<IFile> resultSet) throws CoreException {

    WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType( resource );
    CompilerList compilerList = mCompilers.get( resourceType );
    if( compilerList != null && !compilerList.isEmpty() ) {
      compilerList.getAffectedResources( searchHandle, resource, monitor, changeType, compiled, resultSet );
    }
  }

  /**
   * True only if at least one compiler is registered for the file's resource type.
   */
  public boolean isSupportedFileType( IFile resource ) {
    WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType( resource );
    CompilerList compilerList = mCompilers.get( resourceType );
    if( compilerList != null && !compilerList.isEmpty() ) {
      return true;
    }
    return false;
  }

  protected IProject[] build( int kind, Map args, IProgressMonitor monitor ) throws CoreException {
    return super.build( kind, args, monitor );
  }
  
  /**
   * Boxed severities in the form ErrorMarkerInfo takes.
   */
  public static final Integer SEVERITY_ERROR   = Integer.valueOf( IMarker.SEVERITY_ERROR );
  public static final Integer SEVERITY_WARNING = Integer.valueOf( IMarker.SEVERITY_WARNING );
  
  //-------------------------------------------------------

  /**
   * Compiler instances of the same type.
   */
  private static class CompilerList {

    /**
     * Insertion order is registration order, which is the order compile and getAffectedResources
     * call the compilers.
     */
    private final ArrayList<MTextCompiler> mList = new ArrayList<MTextCompiler>();
    
    public boolean isEmpty() {
      return mList.isEmpty();
    }

    void finish() {
      for(MTextCompiler compiler : mList) {
        compiler.finish();
      }
    }
    /**
     * Every compiler runs even if an earlier one fails; each failure is logged, and only the last
     * exception is rethrown after the loop.
     */
    void compile( IFile resource, IProgressMonitor monitor, ChangeType changeType) 
                  throws CoreException {

      int cnt = mList.size();
      CoreException ce = null;
      for( int i = 0; i < cnt; i++ ) {
        try {
          mList.get( i ).compile( resource, monitor, changeType );
        }
        catch( CoreException e ) {
          ce = e;
          CommonPlugin.logError( MTextProjectBuilder.class, e.getMessage(), e );
        }
      }
      if( ce != null ) {
        throw ce;
      }
    }

    /**
     * Collects the union of every compiler's answer into resultSet, leaving out files already in
     * compiled (null means exclude none) and files that no longer exist. Errors are handled as in
     * compile.
     */
    public  void getAffectedResources( SourceIndexHandle searchHandle, 
                                       IFile resource, 
                                       IProgressMonitor monitor, 
                                       ChangeType changeType, 
                                       Map<IFile,ChangeType> compiled, 
                                       Set<IFile> resultSet) throws CoreException {

      int cnt = mList.size();
      CoreException ce = null;
      for( int i = 0; i < cnt; i++ ) {
        // Reset each pass so a compiler that throws contributes no files.
        IFile[] files = null;
        try {
          files = mList.get( i ).getAffectedResources( searchHandle, resource, monitor, changeType);
        }
        catch( CoreException e ) {
          ce = e;
          CommonPlugin.logError( MTextProjectBuilder.class, e.getMessage(), e );
        }
        if( files != null ) {
          for( int j = 0; j < files.length; j++ ) {
            IFile file = files[ j ];
            if( ( compiled == null || !compiled.containsKey( file ) ) && file.exists()) {
              resultSet.add( file );
            }
          }
        }
      }
      if( ce != null ) {
        throw ce;
      }
    }
    
    void add( MTextCompiler compiler ) {
      mList.add( compiler );
    }
  }

  //-------------------------------------------------------

  /**
   * Visits the resource delta and calls compile on each changed resource.
   */

  private class Builder 
       implements IResourceDeltaVisitor {

    private final IProgressMonitor mMonitor;
    /**
     * Every file handled in this build, mapped to how it changed. finish also passes it as the
     * exclusion map, so a file that has been recorded is never returned as affected again.
     */
    private HashMap<IFile,ChangeType>               mCompiled = new HashMap<IFile,ChangeType>();
    /**
     * Files queued by visit while one delta is walked; compile replaces it before each walk.
     */
    private Map<IFile,ChangeType>                   mPreparedToCompile = new HashMap<IFile,ChangeType>();
    /**
     * Types whose compilers must get finish once the build ends.
     */
    private EnumSet<WorkbenchResourceType>          mCompiledTypes = EnumSet.noneOf( WorkbenchResourceType.class );
    /**
     * Last error from compiling the delta's own files; finish starts from it.
     */
    private CoreException                           mCompileError;

    public Builder( IProgressMonitor monitor ) {
      mMonitor = monitor;
    }

    /**
     * Returning true makes the walk descend into children. Only ADDED and CHANGED resources that
     * still exist are handled here; other kinds except REMOVED are ignored.
     */
    @SuppressWarnings("null")
    public boolean visit( IResourceDelta delta ) throws CoreException {
      
      if( getMonitor().isCanceled() ) {
        throw new OperationCanceledException();
      }

      int deltaFlags = delta.getKind();
      
      if(deltaFlags == IResourceDelta.ADDED || deltaFlags == IResourceDelta.CHANGED) {
        IResource resource = delta.getResource();
        if(resource.exists()) {
          ChangeType changeType;
          if(deltaFlags == IResourceDelta.ADDED) {
            changeType = ChangeType.ADDED;
          }
          else {
            changeType = ChangeType.CHANGED;
          }
          // Only content changes of files are queued; a file changed in another way fails the
          // folder test below as well and is left alone.
          if(WorkspaceResourceUtils.isResourceContentChange( deltaFlags, delta.getFlags() ) && resource instanceof IFile) {
            mPreparedToCompile.put( (IFile)resource, changeType );
          }
          else if(resource instanceof IFolder || resource instanceof IProject) {
            IContainer folder = (IContainer)resource;
            validateFolderName(folder);
          }
        }
      }
      else if( deltaFlags == IResourceDelta.REMOVED ) {
        // Removed files are not compiled; they are recorded as REMOVED so finish asks their
        // compilers which files depend on them, and their type is finished.
        if( delta.getResource() instanceof IFile ) {
          IFile file = (IFile) delta.getResource();
          WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType( file );
          CompilerList compilerList = mCompilers.get( resourceType );
          if( compilerList != null ) {
            mCompiled.put( file, ChangeType.REMOVED );
            mCompiledTypes.add( resourceType );
          }
        }
      }
      return true;
    }
    
    private void compile(IResourceDelta delta) throws CoreException {
      mPreparedToCompile = new HashMap<IFile,ChangeType>();
      // visit changed resources
      delta.accept(this);
      // compile the changed resources
      for(Map.Entry<IFile,ChangeType> entry : mPreparedToCompile.entrySet()) {
        IFile file = entry.getKey();
        ChangeType changeType = entry.getValue();
        try {
          // A failure is kept and the loop goes on, so one bad file does not block the rest; the
          // monitor advances one unit per file.
          compileFile( file, changeType );
        }
        catch( CoreException e ) {
          mCompileError = e;
        }
        getMonitor().worked( 1 );
      }
    }

    /**
     * Starts from every file recorded so far, both compiled and removed. If the compilers report B
     * as affected by A and C as affected by B, round one compiles B, round two compiles C, and
     * round three finds nothing and stops. The loop ends because compiled files enter mCompiled
     * and are excluded from later answers.
     */
    public void finish() throws CoreException {
      HashSet<IFile> resultSet = new HashSet<IFile>();
      CoreException ce = mCompileError;
      HashMap<IFile,ChangeType> compileResources = mCompiled;
      while( !compileResources.isEmpty() ) {
        // generate affection list
        ce = findAffected(compileResources, resultSet, ce);

        if( resultSet.isEmpty() ) {
          break;
        }
        // Each round's input is only the files compiled in the previous round.
        compileResources = new HashMap<IFile, ChangeType>();

        // compile affection list
        Iterator<IFile> it = resultSet.iterator();
        while( it.hasNext() ) {
          IFile resource = it.next();
          try {
            compileFile( resource, ChangeType.AFFECTION );
            // A file that throws is not fed to the next round, but compileFile has already
            // recorded it in mCompiled, so it is not retried.
            compileResources.put( resource, ChangeType.AFFECTION );
          }
          catch( CoreException e ) {
            ce = e;
          }
        }
        resultSet.clear();
      }
      // Runs once per touched type, including types seen only through removed files.
      for( WorkbenchResourceType resourceType : mCompiledTypes ) {
        CompilerList compilerList = mCompilers.get( resourceType );
        if( compilerList != null ) {
          compilerList.finish();
        }
      }
      // Only the most recent error survives; earlier ones were logged by CompilerList.
      if( ce != null ) {
        throw ce;
      }
    }
    
    /**
     * Opens one index search for the whole round. If there is no indexer or opening fails,
     * compilers get a null handle. The handle is closed in finally even when it is null. Returns
     * ce, replaced by any new error.
     */
    private CoreException findAffected(HashMap<IFile,ChangeType> compileResources, HashSet<IFile> resultSet, CoreException ce) {
      IModelSourceIndexer sourceIndexer = CommonPlugin.getInstance().getModelSourceIndexer();
      SourceIndexHandle searchHandle = null;
      if( sourceIndexer != null ) {
        try {
          searchHandle = sourceIndexer.openSearch();
        }
        catch(IOException ioe) {
          searchHandle = null;
        }
      }
      try {
        for( Iterator<IFile> itCompile = compileResources.keySet().iterator(); itCompile.hasNext(); ) {
          IFile resource = itCompile.next();
          WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType( resource );
          CompilerList compilerList = mCompilers.get( resourceType );
          if( compilerList != null ) {
            try {
              compilerList.getAffectedResources( searchHandle, resource, getMonitor(), compileResources.get( resource ), mCompiled, resultSet );
            }
            catch( CoreException e ) {
              ce = e;
            }
          }
        }
      }
      finally {
        if(sourceIndexer != null) {
          sourceIndexer.closeSearch( searchHandle );
        }
      }
      return ce;
    }

    /**
     * If the model manager reports the file as compiled already, it is only recorded in mCompiled
     * and its type is not added for finish. Otherwise the file is recorded before compiling, so
     * even a failed file is excluded from later affected rounds.
     */
    private void compileFile( IFile resource, ChangeType changeType ) throws CoreException {
      MTextModelManager modelManager = MTextModelManager.getMTextModelManager();
      boolean outdated = modelManager.isCompiled( resource );
      if( outdated ) {
        mCompiled.put( resource, changeType );
        return;
      }
      mCompiled.put( resource, changeType );
      WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType( resource );
      mCompiledTypes.add( resourceType );
      CompilerList compilerList = mCompilers.get( resourceType );
      // Without a compiler, the only check is the name length, kept in sync as a syntax-error
      // marker.
      if( compilerList != null ) {
        compilerList.compile( resource, getMonitor(), changeType );
      }
      else {
        // clean marker if the resource is not supported by any compiler
        final ErrorMarkerInfo e = MTextProjectBuilder.checkNameTooLongError(resource);
        IMarker[] markers = resource.findMarkers("de.dorrevia.mtext.workbench.common.MTextSyntaxError", true, IResource.DEPTH_INFINITE);
        // Markers are rewritten only when the present ones differ from the expected one; otherwise
        // the workspace is left untouched.
        if(! compareMarkers(markers, e)) {
          // Deleting and creating inside one workspace runnable makes the marker update a single
          // workspace operation.
          ResourcesPlugin.getWorkspace().run( new IWorkspaceRunnable() {
            
            @Override
            public void run( IProgressMonitor monitor ) throws CoreException {
              resource.deleteMarkers("de.dorrevia.mtext.workbench.common.MTextSyntaxError", true, IResource.DEPTH_INFINITE);
              if(e != null) {
                e.createErrorMarker(resource, "de.dorrevia.mtext.workbench.common.MTextSyntaxError");
              }
            }
          }, new NullProgressMonitor() );          
        }
      }
      // Tells the manager the file is done, which is what isCompiled later checks.
      modelManager.compiledFile( resource );
    }
    
    /**
     * DEPTH_ZERO limits the check and the marker update to the container itself, not its children.
     */
    private void validateFolderName(final IContainer folder) throws CoreException {

      final ErrorMarkerInfo e = MTextProjectBuilder.checkFolderNameTooLongError(folder);
      IMarker[] markers = folder.findMarkers("de.dorrevia.mtext.workbench.common.MTextSyntaxError", true, IResource.DEPTH_ZERO);
      if(! compareMarkers(markers, e)) {
        ResourcesPlugin.getWorkspace().run( new IWorkspaceRunnable() {
          
          @Override
          public void run( IProgressMonitor monitor ) throws CoreException {
            folder.deleteMarkers("de.dorrevia.mtext.workbench.common.MTextSyntaxError", true, IResource.DEPTH_ZERO);
            if(e != null) {
              e.createErrorMarker(folder, "de.dorrevia.mtext.workbench.common.MTextSyntaxError");
            }
          }
        }, new NullProgressMonitor() );
      }
    }
    
    /**
     * True when markers already match e: no error expected and no marker present, or exactly one
     * marker that ErrorMarkerInfo.compare accepts. Two markers, even if one matches, return false
     * and force a rewrite.
     */
    private boolean compareMarkers(IMarker[] markers, ErrorMarkerInfo e) {
      if( e == null ) {
        if( markers.length == 0 ) {
          return true;
        }
        return false;
      }
      if( markers.length != 1 ) {
        return false;
      }
      if( !e.compare( markers[ 0 ], false ) ) {
        return false;
      }
      return true;
    }

    public IProgressMonitor getMonitor() {
      return mMonitor;
    }
  }
}
