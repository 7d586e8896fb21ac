/*
 * Renames HTML help pages after the command each one documents, and strips navigation blocks from
 * them. process lists the .htm files of the input directory and reads each one twice. First
 * findFileName picks a name from the page title, an h3 heading or an h2 anchor heading. Then, only
 * when a name was found, filterContent rebuilds the text in memory and copyFile writes it into the
 * output directory under that name. Pages with no command starting with "." are skipped, and both
 * reading and writing use the Cp1252 charset.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Util to fix some html file names.
 */
public class FixHelpNames
{
    /**
     * Marks where the h2 heading text starts: the command follows the last '>' before the &nbsp;.
     */
    private static final String TAG_END = ">";
    private static final String H2_A_NAME = "<h2><a name";
    private static final String H3 = "<h3>";
    private static final String H3_END = "</h3>";
    /**
     * These markers are matched against lowercased lines, so they must stay lowercase. The title
     * marker only matches when html, head and title open with no whitespace or attributes between
     * them.
     */
    private static final String HTML_HEAD_TITLE = "<html><head><title>";
    private static List MULTIWORDS = new ArrayList();

    static {
        MULTIWORDS.add(".dsc dpy");
        MULTIWORDS.add(".dsc explainmode");
        MULTIWORDS.add(".dsc gui hide");
        MULTIWORDS.add(".dsc gui modelinfo");
        MULTIWORDS.add(".dsc gui variable");
        MULTIWORDS.add(".dsc gui wrap");
        MULTIWORDS.add(".dsc key");
        MULTIWORDS.add(".dsc lib");
        MULTIWORDS.add(".dsc property");
        MULTIWORDS.add(".dsc set");
        MULTIWORDS.add(".dsc stg");
        MULTIWORDS.add(".dsc text");
        MULTIWORDS.add(".dsc text hint");
        MULTIWORDS.add(".pgm java");
        MULTIWORDS.add(".ocl bar begin");
    }

    /**
     * Derives the target file name from the command found in the title or headings of the page.
     */
    private String findFileName(InputStream input) throws IOException
    {
        // Lines are lowercased, so matching ignores case and the name comes out in lowercase. A
        // later title or h3 match replaces an earlier one, and the first h2 line holding &nbsp;
        // ends the scan.
        BufferedReader rdr = new BufferedReader(new InputStreamReader(input, "Cp1252")); //$NON-NLS-1$
        String line;
        boolean insideHeading;
        int pos;
        // Holds the latest name taken from a title or h3 line, and stays null when none starts
        // with ".".
        String result;
        int end;
        String cmd;
        int nb;
        int next;

        result = null;
        insideHeading = false;
        while ((line = rdr.readLine()) != null) {

            line = line.toLowerCase(Locale.ENGLISH);
            pos = line.indexOf(HTML_HEAD_TITLE);
            if (pos > -1) {
                pos += HTML_HEAD_TITLE.length();
                // The command ends at the first space after the title tag, so "<title>.dsc key
                // help" yields only ".dsc". A title with no space on its line yields nothing.
                end = line.indexOf(" ", pos);
                if (end > -1) {
                    cmd = line.substring(pos, end).trim();
                    if (cmd.startsWith(".")) {
                        result = decorateCommand(cmd);
                    }
                }
                // Skipping the rest of the loop keeps a title line from also being read as an h3
                // or h2 line.
                continue;
            }
            pos = line.indexOf(H3);
            if (pos > -1) {
                pos += H3.length();
                // The heading must close on the same line, otherwise it is ignored.
                end = line.indexOf(H3_END, pos);
                if (end > -1) {
                    // An &nbsp; inside the heading cuts the command short, e.g. "<h3>.dsc
                    // key&nbsp;(x)</h3>" gives ".dsc key".
                    nb = line.indexOf("&nbsp;", pos);
                    if ((nb > -1) && (nb < end)) {
                        end = nb;
                    }
                    cmd = line.substring(pos, end).trim();
                    if (cmd.startsWith(".")) {
                        result = decorateCommand(cmd);
                    }
                }
                continue;
            }
            pos = line.indexOf(H2_A_NAME);
            if (pos > -1) {
                // Stays set for all later lines, so the &nbsp; may come on a line after the h2
                // opening.
                insideHeading = true;
            }
            if (insideHeading) {
                // On lines after the h2 opening pos is -1, which indexOf treats as 0, so the whole
                // line is searched.
                end = line.indexOf("&nbsp;", pos);
                if (end > -1) {
                    // find the last tag end before the &nbsp;
                    pos = line.indexOf(TAG_END);
                    // Example: for "<h2><a name=k></a>.dsc key&nbsp;" the loop walks to the '>' of
                    // "</a>", and the text between it and the &nbsp; is ".dsc key".
                    while (pos < end) {
                        next = line.indexOf(TAG_END, pos + 1);
                        if ((next > -1) && (next < end)) {
                            pos = next;
                        } else {
                            break;
                        }
                    }
                    // With no '>' before the &nbsp; the command starts at the line start,
                    // otherwise just after the last '>'.
                    if (pos > end) {
                        pos = 0;
                    } else {
                        pos += TAG_END.length();
                    }
                    cmd = line.substring(pos, end).trim();
                    // A dot command found here wins over any earlier title or h3 match.
                    if (cmd.startsWith(".")) {
                        return decorateCommand(cmd);
                    }
                    return result;
                }
            }
        }
        // Reached only when no h2 line with &nbsp; appears; the last title or h3 match, or null,
        // is returned.
        return result;
    }

    /**
     * Keeps the leading dot and turns each space into an underscore, e.g. ".dsc gui hide" becomes
     * "command.dsc_gui_hide.htm".
     */
    private String decorateCommand(String cmd)
    {
        return "command" + cmd.replace(' ', '_') + ".htm";
    }

    /**
     * Creates or truncates target and streams all of in into it. Only the output stream is closed
     * here; the caller handles in.
     */
    private void copyFile(InputStream in, File target) throws IOException
    {
        FileOutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[8192];
            BufferedInputStream bin = new BufferedInputStream(in);
            int len;
            while ((len = bin.read(buf)) > -1) {
                if (len > 0) {
                    out.write(buf, 0, len);
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Removes the navigation and breadcrumb DIV blocks and empty lines from the content.
     */
    private InputStream filterContent(InputStream in) throws IOException
    {
        ByteArrayInputOutputStream result = new ByteArrayInputOutputStream();
        BufferedReader rdr = new BufferedReader(new InputStreamReader(in, "Cp1252")); //$NON-NLS-1$
        OutputStreamWriter out = new OutputStreamWriter(result, "Cp1252"); //$NON-NLS-1$
        String line;
        boolean insidePrevNext;
        int pos;

        // Set while lines belong to a removed block. The opening and closing tags are matched
        // case-sensitively in upper case.
        insidePrevNext = false;
        while ((line = rdr.readLine()) != null) {
            if (insidePrevNext == false) {
                pos = line.indexOf("<DIV id=ienav>");
                if (pos < 0) {
                    pos = line.indexOf("<DIV id=d2h_breadcrumbs");
                }
                if (pos > -1) {
                    insidePrevNext = true;
                    // Text before the opening tag is written without a line break, so it joins the
                    // rest of the line after the closing tag: "ab<DIV id=ienav>" followed by
                    // "x</DIV>cd" gives "abcd".
                    if (pos > 0) {
                        out.write(line, 0, pos);
                    }
                }
            } else {
                pos = line.indexOf("</DIV>");
                if (pos > -1) {
                    line = line.substring(pos + "</DIV>".length());
                    insidePrevNext = false;
                }
            }
            // Lines are dropped while inside a block and when empty. Each kept line ends with
            // CRLF, whatever the input used.
            if ((insidePrevNext == false) && (line.length() > 0)) {
                out.write(line);
                out.append("\r\n");
            }
        }
        // Pushes the writer's buffered characters into result before it is turned into the
        // returned stream.
        out.flush();
        return result.toInputStream();
    }

    private void process(File inputDir, File outputDir) throws IOException
    {
        InputStream in;
        String fileName;

        // A missing or non-directory input path does nothing and reports nothing.
        if (inputDir.isDirectory()) {
            File[] files = inputDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname)
                {
                    // Matching is case-sensitive, so ".HTM" and ".html" files are left out.
                    if (!pathname.isDirectory() && pathname.getName().endsWith(".htm")) {
                        return true;
                    }
                    return false;
                }
            });
            for (int i = 0; i < files.length; i++) {
                in = new FileInputStream(files[i]);
                try {
                    // The first stream is closed after the name scan, and filterContent gets a
                    // fresh stream that starts again from the top of the file.
                    fileName = findFileName(in);
                } finally {
                    in.close();
                }
                if (fileName != null) {
                    in = new FileInputStream(files[i]);
                    try {
                        // The output directory must already exist. A later page yielding the same
                        // name overwrites the earlier file.
                        copyFile(filterContent(in), new File(outputDir, fileName));
                    } finally {
                        in.close();
                    }
                }
            }
        }
    }

    public static void main(String[] args)
    {
        FixHelpNames pgm;

        // Any other argument count prints the usage line and exits with status -1.
        if (args.length != 2) {
            System.err.println("Run using FixHelpNames <input dir> <output dir>");
            System.exit(-1);
        }
        pgm = new FixHelpNames();
        try {
            pgm.process(new File(args[0]), new File(args[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
