/*
 * Writes rendered output to a file whose path comes from a template with ${documentName},
 * ${counter} and ${ext} placeholders. setContext supplies the document name, the renderer MIME
 * type and the context. configure may then replace the template. prepareOutputStream resolves the
 * path, creates the directories, opens the stream and remembers the absolute path. postProcess
 * publishes that path as the "FileName" result entry and closes the stream. The extension is
 * derived from the renderer MIME type by getDefaultExt.
 */
package de.dorrevia.mtext.format.ext;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlgraphics.util.io.MultiFileOutputStream;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PostProcessor that writes the output document into a file.
 */
public class FileOutputPostProcessor implements PostProcessor
{
   public static final String MIME_PDF_KW = "application/X-kw-pdf";
   public static final String MIME_PCL_KW = "application/X-kw-pcl";
   public static final String MIME_POSTSCRIPT_KW = "application/X-kw-postscript";
   public static final String MIME_AFP_KW = "application/X-kw-afp";
   public static final String MIME_MTXM_KW = "application/X-kw-mtxm";
   public static final String MIME_TXT_KW = "application/X-kw-txt";
   public static final String MIME_HTML_KW = "application/X-kw-html";
   public static final String MIME_HTML_STRUCTURED_KW = "application/X-kw-html-structured";
   public static final String MIME_SVG_KW = "application/X-kw-svg";
   public static final String MIME_TONIC_HTML = "application/X-tonic-html";
   public static final String MIME_TONIC_SCRIPTABLE = "application/X-tonic-scriptable";

   /**
    * With a document name that escaping leaves as "Letter" and a PDF renderer, this gives
    * "Letter-0.pdf". That name has no directory part, so the file goes into the temp directory.
    */
   private String mOutputFileName = "${documentName}-${counter}.${ext}";
   private OutputStream mOutputStream;
   private String mPathPrefix;
   private String mDocumentName;
   private String mOutputMimeType;
   /**
    * Stays null until prepareOutputStream has run.
    */
   private String mLastAbsolutePath;
   private ExtensionContext mContext;

   /**
    * Creation counter to define unique file names.
    */
   private static final AtomicInteger mCounter = new AtomicInteger();

   @Override
   public void postProcess() throws ExtensionException
   {
      try
      {
         // The context is null only if setContext was never called; setContext refuses any other
         // context type.
         if (mContext != null)
         {
            // The path is published before closing, so it is recorded even if close throws.
            mContext.addResultEntry("FileName", mLastAbsolutePath);
         }

         if (mOutputStream != null)
         {
            mOutputStream.close();
         }
      }
      catch(IOException ex)
      {
         throw new ExtensionException(ex);
      }
   }

   /**
    * Depending on the given parameter returns a default extension.
    */
   public static String getDefaultExt(String outputMimeType)
   {
      // Matching is exact and case-sensitive. An unknown or null type returns "", so the default
      // template yields a name ending in a bare dot, such as "Letter-3.".
      if ("application/pdf".equals(outputMimeType))
      {
         return "pdf";
      }
      else if (MIME_PDF_KW.equals(outputMimeType))
      {
         return "pdf";
      }
      else if ("application/x-afp".equals(outputMimeType))
      {
         return "afp";
      }
      else if ("application/postscript".equals(outputMimeType))
      {
         return "ps";
      }
      else if ("application/X-fop-areatree".equals(outputMimeType))
      {
         return "xml";
      }
      else if ("application/X-fop-intermediate-format".equals(outputMimeType))
      {
         return "xml";
      }
      else if ("application/X-mtext-intermediate-format".equals(outputMimeType))
      {
         return "mfd";
      }
      else if ("application/x-pcl".equals(outputMimeType))
      {
         return "pcl";
      }
      else if (MIME_PCL_KW.equals(outputMimeType))
      {
         return "pcl";
      }
      else if (MIME_POSTSCRIPT_KW.equals(outputMimeType))
      {
         return "ps";
      }
      else if (MIME_AFP_KW.equals(outputMimeType))
      {
         return "afp";
      }
      else if (MIME_MTXM_KW.equals(outputMimeType))
      {
         return "mtxm";
      }
      else if (MIME_TXT_KW.equals(outputMimeType))
      {
         return "txt";
      }
      else if (MIME_HTML_KW.equals(outputMimeType))
      {
         return "html";
      }
      else if (MIME_HTML_STRUCTURED_KW.equals(outputMimeType))
      {
         return "html";
      }
      else if ("image/tiff".equals(outputMimeType))
      {
         return "tiff";
      }
      else if ("image/png".equals(outputMimeType))
      {
         return "png";
      }
      else if (MIME_SVG_KW.equals(outputMimeType))
      {
         return "svg";
      }
      else if (MIME_TONIC_HTML.equals(outputMimeType))
      {
         return "html";
      }
      else if (MIME_TONIC_SCRIPTABLE.equals(outputMimeType))
      {
         return "txt";
      }
      else if ("application/X-kw-extract-attachment".equals(outputMimeType))
      {
         return "att";
      }
      else
      {
         return "";
      }
   }

   /**
    * This method behaves slightly different, because the tonic scriptable may request to use different file extensions
    * like PLAINTEXT or JAVASCRIPT.
    */
   public static String getDefaultExt(Destination destination)
   {
      // Only the scriptable type looks at the renderer configuration; every other type goes
      // through the string-based lookup.
      String mimeType = destination.getRendererMimeType();
      if (MIME_TONIC_SCRIPTABLE.equals(mimeType))
      {
         Configuration cfg = destination.getFOPConfig();
         if (cfg != null)
         {
            Configuration
               cfgRenderers = cfg.getChild("renderers");
            Configuration[] cfgRendererArray = cfgRenderers.getChildren("renderer");
            for (int i = 0; i < cfgRendererArray.length; ++i)
            {
               Configuration cfgEntry = cfgRendererArray[i];
               try
               {
                  // Avalon's getAttribute throws when the attribute is absent, so a renderer entry
                  // without "mime" ends the search with "txt", even if a later entry would match.
                  if (cfgEntry.getAttribute("mime").equals(mimeType))
                  {
                     Configuration cfgOutputFormat =
                        cfgEntry.getChild("output-format", false);
                     if (cfgOutputFormat == null)
                     {
                        return "txt";
                     }
                     // Any other format is lowercased, for example "XML" becomes "xml".
                     String outputFormat = cfgOutputFormat.getValue();
                     if ("PLAINTEXT".equals(outputFormat))
                        return "txt";
                     else if ("JAVASCRIPT".equals(outputFormat))
                        return "js";
                     else if ("UNDEFINED".equals(outputFormat))
                        return "out";
                     else
                        return outputFormat.toLowerCase();
                  }
               }
               catch(ConfigurationException ex)
               {
                  return "txt";
               }
            }
            // No renderer entry matched the MIME type.
            return "txt";
         }
         return "txt";
      }
      else
      {
         return getDefaultExt(mimeType);
      }
   }

   private String replaceKeywords(String filePathTemplate)
   {
      // With prefix "out", the default template gives "out/Letter-0.pdf", a path relative to the
      // working directory whose directory createOutputFile creates.
      String documentName = FilenameEscaper.escape(mDocumentName);
      if (mPathPrefix != null)
         documentName = mPathPrefix + "/" + documentName;
      String result = filePathTemplate.replace("${documentName}", documentName);
      result = result.replace("${ext}", getDefaultExt(mOutputMimeType));
      // A counter value is taken only when the template uses the placeholder. The counter is
      // static, so numbers are unique across all instances in the JVM.
      if (result.contains("${counter}"))
      {
         // getAndIncrement is atomic, so concurrent instances never receive the same number.
         result = result.replace("${counter}", Integer.toString(mCounter.getAndIncrement()));
      }
      return result;
   }

   @Override
   public OutputStream prepareOutputStream() throws ExtensionException
   {
      // Each call resolves the template again and may take a new counter value; the previous
      // stream reference is replaced.
      File outputFile = createOutputFile(mOutputFileName);
      mLastAbsolutePath = outputFile.getAbsolutePath();
      mOutputStream = new MultiFileOutputStream(outputFile);
      return mOutputStream;
   }

   /**
    * Creates a File instance for the outputName parameter and creates the necessary directories.
    * A name without a directory is placed in the temporary directory.
    *
    * @param outputName name of output file. May contain placeholders like ${documentName}.
    * @return new File instance.
    */
   @SuppressFBWarnings("SECPTI")
   protected File createOutputFile(String outputName)
   {
      File result = new File(replaceKeywords(outputName));

      // getParentFile returns null when the path has no directory part.
      File targetDir = result.getParentFile();
      if (targetDir == null)
      {
         targetDir = new File(getTempDir());
         result = new File(targetDir, result.getName());
      }

      // Missing parent directories are created; the return value is ignored, so an already
      // existing directory passes without notice.
      targetDir.mkdirs();

      return result;
   }

   /**
    * {@inheritDoc}
    * The following XML elements are explicitly handled:
    * "output-file": Defines name of output file.
    */
   @Override
   public void configure(Element configuration)
   {
      // getElementsByTagName searches all descendants; only the first match is used, and its text,
      // placeholders included, becomes the template verbatim.
      NodeList nl = configuration.getElementsByTagName("output-file");

      if (nl.getLength() > 0)
      {
         mOutputFileName = nl.item(0).getTextContent();
      }
      else
      {
         // No output-file specified: save file in default temporary directory
         Debug.message("No output-file specified in FileOutputPostProcessor of " + mOutputMimeType, 3);
         // The MIME type in the message above is only known if setContext ran before configure.
         Debug.message("Files will be created in " + getTempDir(), 3);
      }
   }

   protected String getTempDir()
   {
      // Protected so that subclasses can choose another fallback directory.
      return System.getProperty("java.io.tmpdir");
   }

   @Override
   public void setContext(ExtensionContext context)
   {
      // Any other context type causes an IllegalArgumentException before any field is set.
      if (context instanceof FormatterExtensionContext)
      {
         FormatterExtensionContext formatterContext = (FormatterExtensionContext)context;
         mDocumentName = formatterContext.getDocumentName();
         mOutputMimeType = formatterContext.getDestination().getRendererMimeType();
         mContext = context;
      }
      else
      {
         throw new IllegalArgumentException("Parameter 'context' is not of type FormatterExtensionContext");
      }
   }

   /**
    * Returns the full output file name with placeholders replaced.
    */
   public String getOutputFileName()
   {
      // This call also takes a counter value when the template uses ${counter}, so the name
      // returned can differ from the file that prepareOutputStream later creates.
      return replaceKeywords(mOutputFileName);
   }

   public String getPathPrefix()
   {
      return mPathPrefix;
   }

   public void setPathPrefix(String pathPrefix)
   {
      mPathPrefix = pathPrefix;
   }
}
