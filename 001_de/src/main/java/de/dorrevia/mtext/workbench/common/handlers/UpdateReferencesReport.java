/*
 * Collects the outcome of updating resource file references, one text line per reference file,
 * grouped by template in two maps: classic templates keyed by the given string and tonic templates
 * keyed by the template's workspace path. The report* methods add lines, and buildReportString
 * formats each one. buildReportResult renders both maps as plain text. show later opens that text
 * in a read-only editor on the UI thread.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.StringEditorInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Class collecting the results of a resource file reference update process. A
 * report can be displayed in an editor or it provides a report as a string.<br>
 * 
 */
public class UpdateReferencesReport {

    /**
     * Classic results, keyed by the template string as passed in; each list holds one formatted
     * line per reported reference file, in reporting order.
     */
    private Map<String, List<String>> mClassicReferences;

    /**
     * Tonic results, keyed by the template's full workspace path in OS form, so two IFile objects
     * for the same template share one entry.
     */
    private Map<String, List<String>> mTonicReferences;

    public UpdateReferencesReport() {
        this.mClassicReferences = new HashMap<String, List<String>>();
        this.mTonicReferences = new HashMap<String, List<String>>();
    }

    /**
     * Null code and message make buildReportString write the OK result for this reference.
     */
    public void reportClassicReference(String templateFile, IFile referenceFile) {
        reportClassicReference(templateFile, referenceFile, null, null);
    }

    public void reportTonicReference(IFile templateFile, IFile referenceFile) {
        reportTonicReference(templateFile, referenceFile, null, null);
    }

    /**
     * The template's list is created on its first report; lines are never merged, so reporting the
     * same file twice yields two lines.
     */
    public void reportClassicReference(String templateFile, IFile referenceFile, ErrorCode errorCode,
            String errorMessage) {
        List<String> templateReferences = this.mClassicReferences.get(templateFile);
        if (templateReferences == null) {
            templateReferences = new ArrayList<String>();
            this.mClassicReferences.put(templateFile, templateReferences);
        }
        templateReferences.add(buildReportString(referenceFile, errorCode, errorMessage));
    }

    /**
     * Same as the classic variant, but the key is derived from templateFile, which must not be
     * null.
     */
    public void reportTonicReference(IFile templateFile, IFile referenceFile, ErrorCode errorCode, String errorMessage) {
        String templateFileStr = templateFile.getFullPath().toOSString();
        List<String> templateReferences = this.mTonicReferences.get(templateFileStr);
        if (templateReferences == null) {
            templateReferences = new ArrayList<String>();
            this.mTonicReferences.put(templateFileStr, templateReferences);
        }
        templateReferences.add(buildReportString(referenceFile, errorCode, errorMessage));
    }

    /**
     * Builds " -- " + result + optional detail + optional file, e.g. EXPORT_PATH_ERROR, message
     * "m" and file /p/r.txt give " -- " + error result + " | " + path-error text with m + " | " +
     * file label + ": " + /p/r.txt in OS separators.
     */
    private static String buildReportString(IFile referenceFile, ErrorCode errorCode, String errorMessage) {
        final StringBuilder sb = new StringBuilder(" -- ");

        if (errorCode != null) {
            sb.append(Messages.getString("UpdateReferencesReport.ReferenceFileResultError"));
            sb.append(" | ");

            // GENERAL falls to the default message; errorMessage is handed to the formatter as
            // given, even when null.
            switch (errorCode) {
            case FORMATTER_ERROR:
                sb.append(Messages.format("UpdateReferencesReport.ErrorCreatingFormatter", errorMessage));
                break;
            case EXPORT_PATH_ERROR:
                sb.append(Messages.format("UpdateReferencesReport.ErrorBuildingReferencePath", errorMessage));
                break;
            case REFERENCE_CREATION_ERROR:
                sb.append(Messages.format("UpdateReferencesReport.ErrorCreatingReferenceFile", errorMessage));
                break;
            case SOURCE_CONTENT_ERROR:
                sb.append(Messages.format("UpdateReferencesReport.ErrorCreatingSourceContent", errorMessage));
                break;
            default:
                sb.append(Messages.format("UpdateReferencesReport.ErrorUpdatingReferences", errorMessage));
            }
        }
        else {
            sb.append(Messages.getString("UpdateReferencesReport.ReferenceFileResultOk"));
        }

        // Without a reference file the line ends after the result part.
        if (referenceFile != null) {
            sb.append(" | ");
            sb.append(Messages.getString("UpdateReferencesReport.ReferenceFile"));
            sb.append(": ");
            sb.append(referenceFile.getFullPath().toOSString());
        }
        return sb.toString();
    }

    public void show(final IWorkbenchWindow window) {
        // asyncExec runs the body later on the UI thread, so show can be called from any thread
        // and returns at once; the text is built at that later time and includes reports added
        // meanwhile.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbenchPage page = window.getActivePage();
                // With no active page nothing is shown and nothing is logged.
                if (page == null) {
                    return;
                }

                final IStorageEditorInput input = new StringEditorInput(
                        Messages.getString("UpdateReferencesReport.ReportTitle"), buildReportResult(), true);

                try {
                    page.openEditor(input, "org.eclipse.ui.DefaultTextEditor");
                }
                catch (PartInitException e) {
                    // The failure is only logged; this.getClass() here is the anonymous Runnable's
                    // class, not the report class.
                    CommonPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
                    return;
                }
            }
        });
    }

    public String buildReportResult() {
        if (this.mClassicReferences.isEmpty() && this.mTonicReferences.isEmpty()) {
            return Messages.getString("UpdateReferencesReport.NoApplicableTemplatesFound");
        }

        // The count is the number of distinct template keys across both maps, e.g. 2 classic plus
        // 1 tonic gives 3; reference lines are not counted.
        final StringBuilder sb = new StringBuilder(Messages.format("UpdateReferencesReport.ApplicableTemplatesFound",
                Integer.valueOf(this.mClassicReferences.size() + this.mTonicReferences.size())));

        if (!this.mClassicReferences.isEmpty()) {
            sb.append("\n\n ");
            sb.append(Messages.getString("UpdateReferencesReport.ClassicTemplates"));
            sb.append(":");

            // HashMap iteration order, so templates are not listed in the order they were
            // reported.
            for (Map.Entry<String, List<String>> entry : this.mClassicReferences.entrySet()) {
                sb.append("\n ");
                sb.append(entry.getKey());

                for (String reference : entry.getValue()) {
                    sb.append("\n ");
                    sb.append(reference);
                }
            }
        }
        if (!this.mTonicReferences.isEmpty()) {
            sb.append("\n\n ");
            sb.append(Messages.getString("UpdateReferencesReport.TonicTemplates"));
            sb.append(":");

            for (Map.Entry<String, List<String>> entry : this.mTonicReferences.entrySet()) {
                sb.append("\n ");
                sb.append(entry.getKey());

                for (String reference : entry.getValue()) {
                    sb.append("\n ");
                    sb.append(reference);
                }
            }
        }
        return sb.toString();
    }

    public enum ErrorCode {
        GENERAL, FORMATTER_ERROR, EXPORT_PATH_ERROR, REFERENCE_CREATION_ERROR, SOURCE_CONTENT_ERROR;
    }
}
