/*
 * Stand-in for the text tools of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry serves): the
 * colours of the script editors and the partitioner that splits a script document into code,
 * comments, doc comments, strings and characters.
 */
package org.eclipse.wst.jsdt.ui.text;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class JavaScriptTextTools
{
    /** The script partitions besides the code (IDocument.DEFAULT_CONTENT_TYPE). */
    static final String[] PARTITION_TYPES = { "__java_singleline_comment", "__java_multiline_comment", //$NON-NLS-1$ //$NON-NLS-2$
        "__java_javadoc", "__java_string", "__java_character" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private final ColorManager fColorManager = new ColorManager();

    /**
     * @return the colours shared by the script editors
     */
    public IColorManager getColorManager()
    {
        return fColorManager;
    }

    /**
     * Sets up the script partitions of a document in the given partitioning, unless it has them.
     */
    public void setupJavaDocumentPartitioner(IDocument document, String partitioning)
    {
        if (document instanceof IDocumentExtension3)
        {
            IDocumentExtension3 extension = (IDocumentExtension3) document;
            if (extension.getDocumentPartitioner(partitioning) == null)
            {
                RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
                scanner.setPredicateRules(new IPredicateRule[] {
                    new EndOfLineRule("//", new Token(PARTITION_TYPES[0])), //$NON-NLS-1$
                    new MultiLineRule("/**", "*/", new Token(PARTITION_TYPES[2]), (char) 0, true), //$NON-NLS-1$ //$NON-NLS-2$
                    new MultiLineRule("/*", "*/", new Token(PARTITION_TYPES[1]), (char) 0, true), //$NON-NLS-1$ //$NON-NLS-2$
                    new SingleLineRule("\"", "\"", new Token(PARTITION_TYPES[3]), '\\'), //$NON-NLS-1$ //$NON-NLS-2$
                    new SingleLineRule("'", "'", new Token(PARTITION_TYPES[4]), '\\') }); //$NON-NLS-1$ //$NON-NLS-2$
                FastPartitioner partitioner = new FastPartitioner(scanner, PARTITION_TYPES);
                extension.setDocumentPartitioner(partitioning, partitioner);
                partitioner.connect(document);
            }
        }
    }

    /**
     * The colours by their RGB values, made on the display when first asked for.
     */
    private static class ColorManager implements IColorManager
    {
        private final Map<RGB, Color> fColors = new HashMap<RGB, Color>();

        public synchronized Color getColor(RGB rgb)
        {
            Color color = fColors.get(rgb);
            if (color == null)
            {
                color = new Color(Display.getDefault(), rgb);
                fColors.put(rgb, color);
            }
            return color;
        }

        public synchronized void dispose()
        {
            for (Color color : fColors.values())
            {
                color.dispose();
            }
            fColors.clear();
        }
    }
}
