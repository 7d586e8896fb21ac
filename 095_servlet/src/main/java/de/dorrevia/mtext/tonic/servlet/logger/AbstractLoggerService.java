package de.dorrevia.mtext.tonic.servlet.logger;

import com.google.gwt.core.server.StackTraceDeobfuscator;

import de.dorrevia.mtext.tonic.dom.serialize.ReaderUtil;
import de.dorrevia.mtext.tonic.resource.RemoteLogContainer;
import de.dorrevia.mtext.tonic.resource.RemoteThrowableContainer;
import de.dorrevia.mtext.tonic.resource.serialize.impl.LogLevelConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.search.FileSearch;
import de.dorrevia.mtext.tonic.utils.search.ResourceNotAvailableException;
import de.dorrevia.mtext.tonic.utils.server.logger.LogLevelProvider;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A concrete subclass supplies the servlet context and the maps module location through the
 * protected constructor.
 */
@Singleton
@SuppressWarnings("SpellCheckingInspection")
@PermitAll
public abstract class AbstractLoggerService
{
   private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();
   /**
    * CLIENT_LOGGER receives the forwarded client records, while LOGGER reports this service's own
    * problems. getClientLogLevel casts CLIENT_LOGGER to LogLevelProvider, so the factory's client
    * logger has to implement that interface.
    */
   private static final Logger CLIENT_LOGGER = ServerLoggerFactory.get().getClientLogger();

   protected static final String DEFAULT_MAPS_PATH = "WEB-INF/deploy";

   private static final String STACK_TRACE_DEPTH_LEVEL_KEY = "stackTraceDepthLevel";
   /**
    * Used when neither the context nor the init parameter gives a depth, and when the init
    * parameter does not parse as an integer.
    */
   private static final int STACK_TRACE_DEPTH_LEVEL_DEFAULT_VALUE = 20;
   private static final String USE_DEOBFUSCATOR_KEY = "useLoggerDeobfuscator";
   private static final boolean USE_DEOBFUSCATOR_DEFAULT_VALUE = true;

   /**
    * Both configuration keys are looked up under this section path. Error messages join it with
    * dots, e.g. "Tonic.WebClientLogging.stackTraceDepthLevel".
    */
   private static final String[] KWCONTEXT_SECTION = { "Tonic", "WebClientLogging" };

   private static final String SYMBOL_MAPS_DIRECTORY = "symbolMaps";

   private final ServletContext mServletContext;
   private final boolean mDeobfuscateStackTraces;

   private transient Map<String, StackTraceDeobfuscator> mDeobfuscators = new HashMap<>();

   /**
    * Maximum number of frames printed for each throwable in the chain; any further frames are
    * replaced by one "and more..." line.
    */
   private int mUsedStackTraceDepthLevel;

   /** Fallback file search for symbol maps that cannot be read through the servlet context. */
   private FileSearch mSymbolMapSearch;
   private String mMapsModuleLocation;

   /**
    * The servlet context is required and fails fast with a NullPointerException.
    * mapModulesLocation may be null or empty, in which case symbol map paths start at the module
    * name.
    */
   protected AbstractLoggerService(ServletContext servletContext, String mapModulesLocation)
   {
      mServletContext = Objects.requireNonNull(servletContext, "ServletContext is required");

      mUsedStackTraceDepthLevel = getStackTraceDepthLevel(mServletContext);
      mDeobfuscateStackTraces = isUseDeobfuscator(mServletContext);
      mMapsModuleLocation = mapModulesLocation;

      if ( mDeobfuscateStackTraces )
      {
         mSymbolMapSearch = initSymbolMapSearch();
      }
   }

   @POST
   @Consumes("application/x-www-form-urlencoded")
   @Path("log")
   @Produces("text/plain")
   public Response log(MultivaluedMap<String, String> values)
   {
      // The "content" form field holds the serialized record. If the field is missing, the value
      // is null and the request ends with 400 below.
      final String serializedLog = values.getFirst("content");
      final RemoteLogContainer logContainer = deserializeRemoteLogContainer(serializedLog);

      // Null means either no content was sent or the payload could not be deserialized; both cases
      // are reported as 400.
      if ( logContainer == null )
      {
         return Response.status(Response.Status.BAD_REQUEST).build();
      }

      final String message = prepareLogMessage(logContainer);

      // FATAL, ERROR, WARN and DEBUG map directly; every other level, INFO included, is written at
      // info.
      switch ( logContainer.getLevel() )
      {
      case FATAL:
         CLIENT_LOGGER.fatal(message);
         break;
      case ERROR:
         CLIENT_LOGGER.error(message);
         break;
      case WARN:
         CLIENT_LOGGER.warn(message);
         break;
      case DEBUG:
         CLIENT_LOGGER.debug(message);
         break;
      default:
         CLIENT_LOGGER.info(message);
         break;
      }

      return Response.ok().build();
   }

   @GET
   @Path("getLogLevel")
   @Produces(MediaType.APPLICATION_XML)
   public Response getClientLogLevel()
   {
      try
      {
         Response.ResponseBuilder response = Response.ok();
         // The client logger's level is mapped to the resource LogLevel by ServerLogLevelConverter
         // and then serialized to text. The same value goes into the header and the XML body.
         String value = new LogLevelConverter().convert(ServerLogLevelConverter
               .getLogLevel(((LogLevelProvider)CLIENT_LOGGER).getCurrentLogLevel()));

         response.header("x-kw-log-level", value);
         response.entity("<LogLevel>" + value + "</LogLevel>");

         return response.build();
      }
      catch ( SerializationException e )
      {
         LOGGER.error(e.getClass().getSimpleName() + " while client log level is read.", e);
         return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
      }
   }

   private RemoteLogContainer deserializeRemoteLogContainer(String serializedLog)
   {
      RemoteLogContainer logContainer = null;

      if ( serializedLog == null )
      {
         return null;
      }

      try
      {
         // The payload is encoded as UTF-8 bytes and read as a RemoteLogContainer. On failure, the
         // exception and the raw payload are logged and null is returned.
         logContainer = ReaderUtil.readResource(
               new ByteArrayInputStream(serializedLog.getBytes("UTF-8")), RemoteLogContainer.class, null);
      }
      catch ( SerializationException | UnsupportedEncodingException e )
      {
         LOGGER.warn(e.getClass().getSimpleName() + " while incoming serializedLog is read.", e);
         LOGGER.info("Exception causing serializedLog content: \n" + serializedLog);
      }

      return logContainer;
   }

   /**
    * The result is the client message, then a newline and the throwable chain if there is one,
    * then the logger name. For example, "Save failed" from logger "ui.Editor" with no throwable
    * gives "Save failed\t| ui.Editor".
    */
   private String prepareLogMessage(RemoteLogContainer logContainer)
   {
      String message = logContainer.getMessage();

      message = message + addThrowableRecordsMessage(logContainer);
      message = message + addLogContainerLoggerNameSuffix(logContainer);

      return message;
   }

   private String addLogContainerLoggerNameSuffix(RemoteLogContainer logContainer)
   {
      if ( logContainer.getLoggerName() != null )
      {
         return "\t| " + logContainer.getLoggerName();
      }

      return "";
   }

   private String addThrowableRecordsMessage(RemoteLogContainer logContainer)
   {
      if ( logContainer.getThrowableContainer() != null )
      {
         final StringBuilder throwableRecords = new StringBuilder("\n");
         StackTraceDeobfuscator deobfuscator = null;

         if ( mDeobfuscateStackTraces )
         {
            deobfuscator = getDeobfuscator(logContainer.getModuleName());
         }

         // The permutation strong name tells resymbolize which of the module's symbol maps to use.
         final String permutationHash = logContainer.getPermutationStrongName();
         attachThrowableContainerRecords(throwableRecords, permutationHash, logContainer.getThrowableContainer(),
               deobfuscator);

         return throwableRecords.toString();
      }

      return "";
   }

   private StackTraceDeobfuscator getDeobfuscator(String moduleName)
   {
      StackTraceDeobfuscator moduleDeobfuscator = mDeobfuscators.get(moduleName);

      if ( moduleDeobfuscator == null )
      {
         moduleDeobfuscator = new TonicModuleDeobfuscator(mServletContext, mMapsModuleLocation, moduleName,
               SYMBOL_MAPS_DIRECTORY);
         mDeobfuscators.put(moduleName, moduleDeobfuscator);
      }

      return moduleDeobfuscator;
   }

   private void attachThrowableContainerRecords(StringBuilder throwableRecord, String permutationHash,
         RemoteThrowableContainer remoteThr, StackTraceDeobfuscator deobfuscator)
   {
      getRemoteThrowableRepresentation(permutationHash, remoteThr, throwableRecord, deobfuscator);

      if ( remoteThr.getCause() != null )
      {
         throwableRecord.append("Caused by: ");
         attachThrowableContainerRecords(throwableRecord, permutationHash, remoteThr.getCause(), deobfuscator);
      }
   }

   private void getRemoteThrowableRepresentation(String permutationHash, RemoteThrowableContainer remoteThr,
         StringBuilder sb, StackTraceDeobfuscator deobfuscator)
   {
      sb.append(remoteThr.getOriginalClass() + ": " + remoteThr.getMessage() + "\n");
      addStackTraceRecord(sb, permutationHash, remoteThr.getStackTrace(), deobfuscator);
   }

   private void addStackTraceRecord(StringBuilder sb, String permutationHash,
         List<de.dorrevia.mtext.tonic.resource.StackTraceElement> stackTrace, StackTraceDeobfuscator deobfuscator)
   {
      // Stops at whichever comes first, the trace length or the configured depth. With depth 20, a
      // 25-frame trace prints 20 frames plus the marker, and a 20-frame trace prints all frames
      // with no marker.
      for ( int i = 0; i < stackTrace.size() && i < mUsedStackTraceDepthLevel; i++ )
      {
         if ( deobfuscator != null )
         {
            // Converts the resource frame into a java.lang.StackTraceElement for the GWT API. The
            // unconverted frame is passed on so its method name can stand in when resymbolization
            // yields none.
            final StackTraceElement stackElement = RemoteThrowableContainer.convertToNativeStack(stackTrace.get(i));
            StackTraceElement resymbolizedElement = deobfuscator.resymbolize(stackElement, permutationHash);
            appendStackTraceElementLine(stackElement, resymbolizedElement, sb);
         }
         else
         {
            appendStackTraceElementLine((stackTrace.get(i)).toString(), sb);
         }
      }

      if ( stackTrace.size() > mUsedStackTraceDepthLevel )
      {
         sb.append("\tand more...\n");
      }
   }

   private void appendStackTraceElementLine(StackTraceElement stackElement, StackTraceElement resymbolizedElement,
         StringBuilder sb)
   {
      // builds "class.method(file:line)" from the resymbolized element
      final StringBuilder result = new StringBuilder();
      // Path separators become dots, e.g. "com/x/Foo.java" becomes "com.x.Foo" after the suffix
      // strip below.
      String className = resymbolizedElement.getClassName().replace('/', '.');

      // strip a trailing ".java" from the class name
      if ( className.endsWith(".java") )
      {
         className = className.substring(0, className.length() - 5);
      }

      result.append(className);
      result.append(".");

      // When the symbol map gives an empty method name, the client-side method name is printed
      // instead.
      if ( resymbolizedElement.getMethodName().length() > 0 )
      {
         result.append(resymbolizedElement.getMethodName());
      }
      else
      {
         result.append(stackElement.getMethodName());
      }

      result.append("(");
      String fileName = resymbolizedElement.getFileName();
      // Keeps only the last path segment, e.g. "com/x/Foo.java" becomes "Foo.java".
      int idx = fileName.lastIndexOf('/');

      if ( idx > -1 )
      {
         fileName = fileName.substring(idx + 1);
      }

      result.append(fileName);
      result.append(":");
      result.append(resymbolizedElement.getLineNumber());
      result.append(")");

      appendStackTraceElementLine(result.toString(), sb);
   }

   /**
    * Writes each frame as tab, "at ", frame text and newline, the same shape as a Java stack trace
    * line.
    */
   private void appendStackTraceElementLine(String stackElement, StringBuilder sb)
   {
      sb.append("\tat ");
      sb.append(stackElement);
      sb.append("\n");
   }

   /**
    * Scans the section's entry names without regard to case. A context error is logged and treated
    * as "not defined", so callers fall back to init parameters.
    */
   private static boolean isDefinedInKWContext(String[] section, String entry)
   {
      try
      {
         Iterator<String> entires = SerieMContext.getInstance().getEntryNames(section);

         while ( entires.hasNext() )
         {
            if ( (entires.next()).equalsIgnoreCase(entry) )
            {
               return true;
            }
         }
      }
      catch ( ContextException e )
      {
         LOGGER.error(formatErrorMessage(entry), e);
      }

      return false;
   }

   private static String formatErrorMessage(String entry)
   {
      return String.format("Error reading %s.%s from dorrevia-context", String.join(".", KWCONTEXT_SECTION), entry);
   }

   private static boolean isUseDeobfuscator(ServletContext servletContext)
   {
      boolean useDeobfuscator = Boolean.TRUE;

      try
      {
         // A context failure while reading the value is logged and falls through to the init
         // parameter.
         if ( isDefinedInKWContext(KWCONTEXT_SECTION, USE_DEOBFUSCATOR_KEY) )
         {
            return SerieMContext.getInstance().getBoolean(KWCONTEXT_SECTION, USE_DEOBFUSCATOR_KEY,
                  USE_DEOBFUSCATOR_DEFAULT_VALUE);
         }
      }
      catch ( ContextException e )
      {
         LOGGER.error(formatErrorMessage(USE_DEOBFUSCATOR_KEY), e);
      }

      // fall back to the servlet init params
      final String useDeobfuscatorString = servletContext.getInitParameter(USE_DEOBFUSCATOR_KEY);

      if ( useDeobfuscatorString != null )
      {
         useDeobfuscator = Boolean.valueOf(useDeobfuscatorString);
      }

      return useDeobfuscator;
   }

   private static int getStackTraceDepthLevel(ServletContext servletContext)
   {
      if ( isDefinedInKWContext(KWCONTEXT_SECTION, STACK_TRACE_DEPTH_LEVEL_KEY) )
      {
         try
         {
            return SerieMContext.getInstance()
                  .getInteger(KWCONTEXT_SECTION, STACK_TRACE_DEPTH_LEVEL_KEY, STACK_TRACE_DEPTH_LEVEL_DEFAULT_VALUE);
         }
         catch ( ContextException e )
         {
            LOGGER.error(formatErrorMessage(STACK_TRACE_DEPTH_LEVEL_KEY), e);
         }
      }

      try
      {
         final String initParameter = servletContext.getInitParameter(STACK_TRACE_DEPTH_LEVEL_KEY);

         if ( initParameter == null )
         {
            return STACK_TRACE_DEPTH_LEVEL_DEFAULT_VALUE;
         }

         return Integer.parseInt(initParameter);
      }
      catch ( NumberFormatException e )
      {
         LOGGER.warn(STACK_TRACE_DEPTH_LEVEL_KEY + " ServletContext init param parsing failed.", e);
         return STACK_TRACE_DEPTH_LEVEL_DEFAULT_VALUE;
      }
   }

   /**
    * Searches the work directory for files ending in ".symbolMap" or ".json". It returns null when
    * the property is unset or the search cannot be created, which disables the fallback in
    * openInputStream.
    */
   private static FileSearch initSymbolMapSearch()
   {
      String root;
      FileSearch result;

      // without a configured work directory there is no file search
      root = System.getProperty("dorrevia.env.gwtworkdir");

      if ( root == null )
      {
         return null;
      }

      final File classpathLocation = new File(root);

      try
      {
         result = new FileSearch(new FileSearch.FileSuffixFilter(new String[] { ".symbolMap", ".json" }),
               new File[] { classpathLocation });
      }
      catch ( ResourceNotAvailableException e )
      {
         result = null;
         LOGGER.error("SymbolMapSearch init error: " + e.getMessage(), e);
      }

      return result;
   }

   class TonicModuleDeobfuscator extends StackTraceDeobfuscator
   {
      private final ServletContext mContext;
      private String mMapsModuleLocation;
      private String mModuleName;
      private String mSymbolMapsDirectory;
      private boolean mFileSearchWarningApplied;

      TonicModuleDeobfuscator(ServletContext context, String mapsModuleLocation, String moduleName,
            String symbolMapsDirectory)
      {
         this.mContext = context;
         this.mMapsModuleLocation = mapsModuleLocation;
         this.mModuleName = moduleName;
         this.mSymbolMapsDirectory = symbolMapsDirectory;
      }

      @Override
      @SuppressWarnings("RefusedBequest")
      protected InputStream openInputStream(String fileName) throws IOException
      {
         // The module and file names must each be one non-empty path segment, with no slash, no
         // backslash and not "." or "..". Any other name is rejected with FileNotFoundException
         // before a path is built.
         if ( !isPlainPathSegment(mModuleName) || !isPlainPathSegment(fileName) )
         {
            final String message = "SymbolMap file not found: " + fileName + ", module: " + mModuleName;
            LOGGER.warn(message);
            throw new FileNotFoundException(message);
         }

         final String symbolMapPath = buildSymbolMapPath(fileName);
         // First looks the file up inside the web application. The file search by bare file name
         // is tried only when that lookup fails and a search is configured.
         InputStream resourceStream = mContext.getResourceAsStream(symbolMapPath);

         if ( resourceStream == null && mSymbolMapSearch != null )
         {
            final File foundFile = mSymbolMapSearch.findFile(fileName);

            if ( foundFile != null )
            {
               resourceStream = new FileInputStream(foundFile);

               if ( !mFileSearchWarningApplied )
               {
                  LOGGER.warn(mSymbolMapSearch.getClass() + " used for symbol map file search (" + fileName + ").");
                  mFileSearchWarningApplied = true;
               }
            }
         }

         // Whichever lookup fails last, the caller gets a FileNotFoundException naming the web
         // application path.
         if ( resourceStream == null )
         {
            final String message = "SymbolMap file not found: " + fileName + ", path: " + symbolMapPath;
            LOGGER.warn(message);
            throw new FileNotFoundException(message);
         }

         return resourceStream;
      }

      private boolean isPlainPathSegment(String name)
      {
         return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
               && !".".equals(name) && !"..".equals(name);
      }

      /**
       * With location "WEB-INF/deploy", module "app" and file "main.symbolMap", the path is
       * "WEB-INF/deploy/app/symbolMaps/main.symbolMap". With an empty location, it is
       * "app/symbolMaps/main.symbolMap".
       */
      private String buildSymbolMapPath(String fileName)
      {
         final StringBuilder sb = new StringBuilder();

         if ( Utils.isNotEmpty(mMapsModuleLocation) )
         {
            sb.append(mMapsModuleLocation + "/");
         }

         sb.append(mModuleName + "/");
         sb.append(mSymbolMapsDirectory + "/");
         sb.append(fileName);

         return sb.toString();
      }
   }
}
