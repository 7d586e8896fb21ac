/*
 * Converts Word .docx files into M/TEXT documents from the command line, writing either the mtx
 * text form or the mtxz compound form. main parses the arguments into a RunParams, and execute
 * hands a single file to convertFile or a folder to convertDirectory, which recurses into
 * subfolders when asked. convertFile applies the overwrite policy, derives the target name and
 * calls convert, which reads the document and writes it out. Every outcome is collected in one
 * shared OpenXmlImportResult. The abort policy ends the whole run by throwing
 * ConversionAbortedException, which execute catches.
 */
package de.dorrevia.mtext.tools;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.convert.xwpf.XWPFReader;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressFBWarnings("SECPTI")
public class OpenXmlImport {

  /**
   * Reads the whole .docx into a Document before the output file is opened, so a failed read
   * leaves no output file. In mtx mode, embedded images and models become side files next to the
   * output. In mtxz mode they are packed into the single output file.
   */
  private void convert(File in, File out, OutputFormat fmt, RunParams params) throws FileNotFoundException, IOException {
    DocumentUserInformationProvider user = new DummyUserInformationProvider();
    
    UI ui = UI.getInstance();
    FontData defaultFont = ui.getNonProportionalFont(ui.getFontNameAliases(), ui.getFontManager());
    // The same flag is passed to the reader and later chooses between the text branch and the
    // compound branch.
    boolean compound = OutputFormat.mtxz.equals(fmt);
    XWPFReader reader = new XWPFReader(user, defaultFont, ui.getGlobalSettings(null), "UTF-8", ui.getFontNameAliases(), compound);
    DocumentName documentName = new DocumentName(in.getName());
    // The input stream is closed in the finally block even when reading throws, so the file handle
    // is released before the error reaches convertFile.
    FileInputStream input = new FileInputStream(in);
    Document document;
    try {
      document = reader.read(FolderName.fromProjectName("Convert"), documentName, "", input);
    } finally {
      input.close();
    }
    
    // Opening the stream truncates an existing target. convertFile has already applied the
    // overwrite policy, so by this point replacing the file is intended.
    FileOutputStream output = new FileOutputStream(out);
    try {
      MTextDocumentWriter6Configuration writerConfiguration = new MTextDocumentWriter6Configuration("UTF-8", ui.getGlobalSettings(null),
        Constants.getSystemLineSeparator());
      // -1, the default, keeps the writer's own limits, and any other negative value is ignored
      // too. 0 lifts both limits. A positive value sets the normal limit and raises the nowrap
      // limit only when that is smaller, so nowrap never ends up below normal. For example, if
      // nowrap were 80, -maxLineLen 100 sets both to 100, while 50 sets normal to 50 and leaves
      // nowrap at 80.
      if (params.getMaxLineLength() > -1) {
        if (params.getMaxLineLength() == 0) {
          writerConfiguration.setMaxNormalLineLen(Integer.MAX_VALUE);
          writerConfiguration.setMaxNowrapLineLen(Integer.MAX_VALUE);
        } else {
          writerConfiguration.setMaxNormalLineLen(params.getMaxLineLength());
          if (params.getMaxLineLength() > writerConfiguration.getMaxNowrapLineLen()) {
            writerConfiguration.setMaxNowrapLineLen(params.getMaxLineLength());
          }
        }
      }
      MTextRawDocumentWriter writer = ui.createRawWriter(writerConfiguration);
      if (!compound) {
        writer.saveDocument(document, CharsetHelper.newOutputStreamWriter(output, "UTF-8"));
  
        EmbeddedObjects objs = document.getEmbeddedObjects();
        Iterator<String> it = objs.getEntryNames();
        File destinationFolder = out.getParentFile();
        while (it.hasNext()) {
          String entry = it.next();
          // Only entries under /images/ or /models/ are extracted. Other embedded objects are not
          // written in mtx mode.
          if (entry.startsWith("/images/") || entry.startsWith("/models/")) {
            // The prefix is the output name without its last extension: "report.mtx" gives
            // "report", and a name with no dot stays unchanged.
            String prefix = out.getName();
            int idx = prefix.lastIndexOf('.');
            if (idx > -1)
              prefix = prefix.substring(0, idx);
            String fileName;
            // The prefix is inserted before the last backslash-separated segment. For example,
            // entry "/images\pic.png" with prefix "report" becomes "/images\report\pic.png". With
            // no backslash, the prefix and a backslash are put in front of the whole entry.
            idx = entry.lastIndexOf('\\');
            if (idx > -1)
              fileName = entry.substring(0, idx)+"\\"+prefix+entry.substring(idx);
            else
              fileName = prefix+"\\"+entry;
            File resourceFile = new File(destinationFolder, fileName);
            // An entry that resolves outside the output folder, for instance through "..", raises
            // an IOException. convertFile records it as this file's error. The main text and any
            // side files already written stay on disk.
            if (!isInsideFolder(destinationFolder, resourceFile)) {
              throw new IOException(MessageFormat.format("Embedded object {0} would be written outside of the output folder.", entry));
            }
            // Creates any missing folders for the side file. The boolean result is not checked, so
            // a failure shows up when the FileOutputStream is opened.
            resourceFile.getParentFile().mkdirs();
            OutputStream resourceOutput = new BufferedOutputStream(new FileOutputStream(resourceFile));
            try {
              objs.getEntry(entry).writeTo(resourceOutput);
            } finally {
              resourceOutput.close();
            }
          }
        }
        
      } else {
        // The document text is buffered in memory and wrapped in a Content together with the
        // embedded objects, so the whole compound file is written in one saveContent call.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writer.saveDocument(document, CharsetHelper.newOutputStreamWriter(data, "UTF-8"));
  
        Content content = new Content(data.toByteArray());
        document.getEmbeddedObjects().saveToContent(content);
        try {
          content.saveContent(output);
        } catch (Content.ContentCompressionException e) {
          // Rethrows what unwind returns, so the caller sees that exception in place of the
          // compression wrapper.
          throw e.unwind();
        }
      }
    } finally {
      output.close();
    }
  }

  /**
   * Both paths are made absolute and canonical, which resolves "." and ".." before comparing. A
   * null folder, as when the output has no parent (for example "result.mtx"), falls back to the
   * current working directory. Appending the separator keeps "/out/docs" from matching
   * "/out/docs2/x", and the folder itself does not count as inside.
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException {
    String base = (folder != null ? folder : new File("")).getAbsoluteFile().getCanonicalPath();
    String path = file.getAbsoluteFile().getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return path.startsWith(base);
  }

  /**
   * After processRunParameters, fmt is always mtx or mtxz, never auto. That makes it usable as an
   * extension: "letter.docx" converted into folder "out" becomes "out/letter.mtx".
   */
  private void convertFile(File in, File out, RunParams params, OpenXmlImportResult result) throws ConversionAbortedException {
    OutputFormat fmt = params.getOutputFormat();
    
    if (out.isDirectory()) {
      String name = in.getName();
      int idx = name.lastIndexOf('.');
      if (idx > -1)
        name = name.substring(0, idx);
      name += "."+fmt.toString();
      out = new File(out, name);
    }
    
    if (params.isVerbose())
      System.out.println("File: "+in.getAbsolutePath()+"-->"+out.getAbsolutePath());
    // abort records an error and throws, which unwinds through every convertDirectory call and
    // stops all remaining files. skip records the input and returns. overwrite falls through to
    // the conversion.
    if (out.exists()) {
      switch (params.getOverwrite()) {
      case abort:
        result.addError(new OpenXmlImportException(in, out, MessageFormat.format("File {0} already exists.", out), null));
        throw new ConversionAbortedException();
      case skip:
        result.addSkipped(in);
        if (params.isVerbose())
          System.out.println("... already exists, skipped");
        return;
      default:
        break;
      }
    }

    // IOExceptions and RuntimeExceptions are recorded for this file only and not rethrown, so a
    // batch goes on after one bad document. Runtime failures are also passed to Debug.
    try {
      convert(in, out, fmt, params);
      result.addFile(out);
      if (params.isVerbose())
        System.out.println("... OK");
    } catch (IOException e) {
      if (params.isVerbose())
        System.out.println("... error: "+e.getMessage());
      result.addError(new OpenXmlImportException(in, out, e.getMessage(), e));
    } catch (RuntimeException e) {
      Debug.reportException("OpenXML Conversion of "+in+" failed", e);
      if (params.isVerbose())
        System.out.println("... error: Runtime error "+e.toString());
      result.addError(new OpenXmlImportException(in, out, e.toString(), e));
    }
  }

  /**
   * Converts only regular files whose names end in ".docx", ignoring case. The output folder is
   * created only when at least one file matches. Subfolders still get their own output folders
   * when they contain matches.
   */
  private void convertDirectory(File in, File out, RunParams params, OpenXmlImportResult result) throws ConversionAbortedException {
    if (params.isVerbose())
      System.out.println("Directory: "+in.getAbsoluteFile());
    File[] files = in.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".docx"))
          return true;
        else
          return false;
      }
    });
    // listFiles returns null when the path is not a readable directory. A nonexistent input from
    // execute ends here and is reported as an error.
    if (files == null) {
      result.addError(new OpenXmlImportException(in, out, MessageFormat.format("Directory {0} cannot be read.", in), null));
      return;
    }
    if (files.length > 0) {
      out.mkdirs();
    }
    for (File file : files) {
      convertFile(file, out, params, result);
    }
    // Recursion mirrors the input tree: subfolder "a" is written to out/a. Results and the
    // overwrite policy are shared across all levels.
    if (params.isRecursive()) {
      File[] dirs = in.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return pathname.isDirectory();
        }
      });
      for (File dir : dirs) {
        convertDirectory(dir, new File(out, dir.getName()), params, result);
      }
    }
  }
  
  /**
   * Anything that is not a regular file, including a missing path, goes to convertDirectory. An
   * abort is swallowed here because its error is already in the result.
   */
  OpenXmlImportResult execute(RunParams params) {
    OpenXmlImportResult result = new OpenXmlImportResult();
    try {
      if (params.getInput().isFile()) {
        convertFile(params.getInput(), params.getOutput(), params, result);
      } else {
        convertDirectory(params.getInput(), params.getOutput(), params, result);
      }
    } catch (ConversionAbortedException e) {
      // result already contains error information
    }
    return result;
  }

  /**
   * Option names are matched case-insensitively, so "-MaxLineLen" works. Enum values are
   * lowercased too, so "-f MTXZ" gives mtxz. Unknown dash arguments and plain arguments fill input
   * first, then output, and a third one is rejected. -h throws an empty-message exception that
   * main turns into the usage text.
   */
  static RunParams processRunParameters(String[] args) throws RunParamsException {
    RunParams result = new RunParams();
    for (int i = 0; i<args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("-")) {
        String lcaseArg = arg.toLowerCase();
        if ("-v".equals(lcaseArg)) {
          result.setVerbose(true);
        } else if ("-r".equals(lcaseArg)) {
          result.setRecursive(true);
        } else if ("-h".equals(lcaseArg)) {
          throw new RunParamsException("");
        } else if ("-f".equals(lcaseArg)) {
          i += 1;
          if (i >= args.length)
            throw new RunParamsException("Missing output format name after -f");
          OutputFormat fmt;
          try {
            fmt = OutputFormat.valueOf(args[i].toLowerCase());
          } catch (IllegalArgumentException e) {
            throw new RunParamsException("Invalid output format: "+args[i]);
          }
          result.setOutputFormat(fmt);
        } else if ("-o".equals(lcaseArg)) {
          i += 1;
          if (i >= args.length)
            throw new RunParamsException("Missing overwrite option value after -o");
          OverwriteOption option;
          try {
            option = OverwriteOption.valueOf(args[i].toLowerCase());
          } catch (IllegalArgumentException e) {
            throw new RunParamsException("Invalid overwrite option value: "+args[i]);
          }
          result.setOverwrite(option);
        } else if ("-maxlinelen".equals(lcaseArg)) {
          i += 1;
          if (i >= args.length)
            throw new RunParamsException("Missing text line length option value after -maxLineLen");
          try {
            // NumberFormatException is a subclass of IllegalArgumentException, so a value like
            // "abc" is reported as an invalid line length.
            result.setMaxLineLength(Integer.parseInt(args[i].toLowerCase()));
          } catch (IllegalArgumentException e) {
            throw new RunParamsException("Invalid text line length option value: "+args[i]);
          }
        } else {
          if (result.getInput() == null) {
            result.setInput(new File(arg));
          } else if (result.getOutput() == null) {
            result.setOutput(new File(arg));
          } else {
            throw new RunParamsException("Too many arguments: "+arg);
          }
        }
      } else {
        if (result.getInput() == null) {
          result.setInput(new File(arg));
        } else if (result.getOutput() == null) {
          result.setOutput(new File(arg));
        } else {
          throw new RunParamsException("Too many arguments: "+arg);
        }
      }
    }
    if (result.getInput() == null) {
      throw new RunParamsException("No input file specified");
    }
    if (result.getOutput() == null) {
      throw new RunParamsException("No output file specified");
    }
    // When the format is auto, it is resolved from the output name: a name ending in ".mtxz"
    // (case-sensitive) gives mtxz, and every other name gives mtx, including folder names.
    if (OutputFormat.auto.equals(result.getOutputFormat())) {
      if (result.getOutput().getName().endsWith(".mtxz"))
        result.setOutputFormat(OutputFormat.mtxz);
      else
        result.setOutputFormat(OutputFormat.mtx);
    }
    // Recursion requires a directory input. A directory input also needs an output that is a
    // directory or does not exist yet; convertDirectory creates a missing one with mkdirs.
    if (result.isRecursive() && (!result.getInput().isDirectory())) {
      throw new RunParamsException("The option recursive can only be used if input is a directory.");
    } else if (result.getInput().isDirectory() && result.getOutput().exists() && (!result.getOutput().isDirectory())) {
      throw new RunParamsException("Output must be a directory when processing multiple files.");
    } else if (OutputFormat.auto.equals(result.getOutputFormat()) && result.getInput().isDirectory()) {
      throw new RunParamsException("Output format must be specified when processing multiple files.");
    }
    return result;
  }

  private static void usage() {
    System.out.println("Usage:");
    System.out.println("OpenXmlImport [options] <Input> <Output>");
    System.out.println("<Input> ... Input file or directory.");
    System.out.println("            All files in the given directory will be processed in the later case.");
    System.out.println("<Output> ... Input file or directory.");
    System.out.println("            Output can only be a file name if input is also a file, otherwise .");
    System.out.println("Options:");
    System.out.println("-f auto|mtx|mtxz ... Format of the output file(s).");
    System.out.println("       auto - (default) recognize from output file name.");
    System.out.println("              Can only be used if output file name is provided when converting a single file.");
    System.out.println("       mtx  - text file");
    System.out.println("       mtxz - compound document format");
    System.out.println("-h ... Print this help");
    System.out.println("-o skip|abort|overwrite ... Overwrite existing files");
    System.out.println("       skip - (default) do not convert if the output file already exists");
    System.out.println("       abort - abort conversion if a target file exists");
    System.out.println("       overwrite - overwrite existing files");
    System.out.println("-r ... Recursive, <Input> and <Output> must be a directory");
    System.out.println("-v ... Verbose, output information about files being processed");
    System.out.println("-maxLineLen <nn> ... Maximal length of text lines in generated M/TEXT source code (default is 72)");
    System.out.println("       (zero for no limit, negative values are ignored)");
  }

  /**
   * A RunParamsException with a message prints that message plus a help hint. An empty message,
   * which comes only from -h, prints the full usage instead.
   */
  public static void main(String[] args) {
    try {
      RunParams params = processRunParameters(args);
      OpenXmlImport importer = new OpenXmlImport();
      OpenXmlImportResult result = importer.execute(params);
      System.out.println(result.getStats());
    } catch (RunParamsException e) {
      String message = e.getMessage();
      if (message.length() > 0) {
        System.out.println(message);
        System.out.println("Run OpenXmlImport -h for help");
      } else
        usage();
    }
  }

  /**
   * The message is shown to the user as-is. An empty message is the signal for a help request.
   */
  private static class RunParamsException extends Exception {
    RunParamsException(String message) {
      super(message);
    }
  }

  /**
   * Constant names equal the lowercased command-line values, because valueOf is used to parse
   * them.
   */
  private enum OverwriteOption {
    abort,
    overwrite,
    skip
  }

  /**
   * Names serve both as -f values and, for mtx and mtxz, as output file extensions. auto never
   * survives argument processing.
   */
  private enum OutputFormat {
    auto,
    mtx,
    mtxz
  }

  /**
   * Defaults when an option is absent: format auto, overwrite skip, and line length -1, which
   * keeps the writer's own limits.
   */
  private static class RunParams {
    private File mInput;
    private File mOutput;
    private boolean mRecursive;
    private boolean mVerbose;
    private OutputFormat mOutputFormat = OutputFormat.auto;
    private OverwriteOption mOverwrite = OverwriteOption.skip;
    private int mMaxLineLength = -1;
    
    public File getInput() {
      return mInput;
    }
    public void setInput(File input) {
      mInput = input;
    }
    public File getOutput() {
      return mOutput;
    }
    public void setOutput(File output) {
      mOutput = output;
    }
    public boolean isRecursive() {
      return mRecursive;
    }
    public void setRecursive(boolean recursive) {
      mRecursive = recursive;
    }
    public boolean isVerbose() {
      return mVerbose;
    }
    public void setVerbose(boolean verbose) {
      mVerbose = verbose;
    }
    public OutputFormat getOutputFormat() {
      return mOutputFormat;
    }
    public void setOutputFormat(OutputFormat outputFormat) {
      mOutputFormat = outputFormat;
    }
    public OverwriteOption getOverwrite() {
      return mOverwrite;
    }
    public void setOverwrite(OverwriteOption overwrite) {
      mOverwrite = overwrite;
    }
    public int getMaxLineLength() {
      return mMaxLineLength;
    }
    public void setMaxLineLength(int maxLineLength) {
      mMaxLineLength = maxLineLength;
    }
    
  }
  
  /**
   * Collects outcomes across the whole run, including recursive calls. getStats prints each error
   * message on its own line, then a summary such as "3 files converted, 1 files skipped, 0
   * errors."
   */
  private static class OpenXmlImportResult {
    private final ArrayList<File> mConverted = new ArrayList<File>();
    private final ArrayList<File> mSkipped = new ArrayList<File>();
    private final ArrayList<OpenXmlImportException> mErrors = new ArrayList<OpenXmlImportException>();
    
    void addFile(File file) {
      mConverted.add(file);
    }
    void addError(OpenXmlImportException e) {
      mErrors.add(e);
    }
    void addSkipped(File file) {
      mSkipped.add(file);
    }
    public String getStats() {
      StringBuilder result = new StringBuilder();
      for (OpenXmlImportException e : mErrors) {
        result.append(e.getMessage());
        result.append(Constants.getSystemLineSeparator());
      }
      result.append(MessageFormat.format("{0} files converted, {1} files skipped, {2} errors.", mConverted.size(), mSkipped.size(), mErrors.size()));
      return result.toString();
    }
  }
  
  /**
   * Carries no message because the reason is already added to the result before it is thrown. It
   * is used only to unwind to execute.
   */
  private static class ConversionAbortedException extends Exception {
    public ConversionAbortedException() {}
  }
  
  /**
   * Pairs a failure message and its optional cause with the input and target files. getStats reads
   * only the message.
   */
  private static class OpenXmlImportException extends Exception {
    private final File mIn;
    private final File mOut;
    
    public OpenXmlImportException(File in, File out, String message, Throwable cause) {
      super(message, cause);
      mIn = in;
      mOut = out;
    }
    
    public File getIn() {
      return mIn;
    }
    public File getOut() {
      return mOut;
    }
  }
}
