package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.wizard.ProjectConfigurationXMLReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the per-project problem display setting and checks byte limits for titles and
 * descriptions.
 */
public class MTextValidationUtils
{
    public static final String DEFAULT_DB_ENCODING = "UTF-8";
    public static final int MAX_TITLE_SIZE = 128;
    public static final int MAX_DESCRIPTION_SIZE = 254;

    /**
     * Each project's setting is cached until removeProjectCache drops it.
     */
    private static Map<IProject, ShowProblemsType> mCachedConfigMap = new HashMap<IProject, ShowProblemsType>();

    public enum ShowProblemsType
    {
        ALL,
        ERRORS,
        ERRORS_AND_WARNINGS,
        NONE
    };

    /**
     * Returns the type of problems that shall be presented for the specified project.
     * 
     * @param project the project
     * @return the type of problems that shall be presented for this resource
     */
    public static ShowProblemsType getShowProblemsType(IProject project)
    {
        ShowProblemsType problemsType = mCachedConfigMap.get(project);

        if (problemsType == null)
        {
            try
            {
                ProjectConfigurationXMLReader reader = ProjectConfigurationXMLReader.create(project);
                if (reader != null)
                {
                    Node validationNode = reader.getValidationNode();
                    String textContent = DOMUtils.getNodeValue(validationNode);
                    if (!StringUtilities.isEmpty(textContent))
                    {
                        // The text must be exactly a constant name, for example "ERRORS". Any
                        // other text makes valueOf throw IllegalArgumentException, which is not
                        // caught here.
                        problemsType = ShowProblemsType.valueOf(textContent);
                    }
                }

                // A missing reader, node or text means ALL, and that default is cached too.
                if (problemsType == null)
                {
                    problemsType = ShowProblemsType.ALL;
                }

                mCachedConfigMap.put(project, problemsType);
            }
            catch (CoreException | IOException | SAXException e)
            {
                // Nothing is cached after a read failure, so the next call reads the file again.
                // ALL is returned in the meantime.
                e.printStackTrace();
            }
        }

        if (problemsType == null)
        {
            problemsType = ShowProblemsType.ALL;
        }

        return problemsType;
    }

    /**
     * Indicates whether errors shall be presented for the specified resource.
     * 
     * @param project the resource
     * @return <code>true</code> if errors shall be presented for this resource, <code>false</code>
     *         otherwise
     */
    public static boolean shouldShowErrors(IProject project)
    {
        ShowProblemsType showProblemsType = MTextValidationUtils.getShowProblemsType(project);
        return MTextValidationUtils.shouldShowErrors(showProblemsType);
    }

    /**
     * Indicates whether warnings shall be presented for the specified resource.
     * 
     * @param project the resource
     * @return <code>true</code> if warnings shall be presented for this resource,
     *         <code>false</code> otherwise
     */
    public static boolean shouldShowWarnings(IProject project)
    {
        ShowProblemsType showProblemsType = MTextValidationUtils.getShowProblemsType(project);
        return MTextValidationUtils.shouldShowWarnings(showProblemsType);
    }

    /**
     * Indicates whether errors shall be presented for the specified type of problems.
     * 
     * @param type the type of problems
     * @return <code>true</code> if errors shall be presented for the specified type of problems,
     *         <code>false</code> otherwise
     */
    public static boolean shouldShowErrors(ShowProblemsType type)
    {
        // Only NONE hides errors.
        switch (type)
        {
            case NONE:
                return false;

            default:
                return true;
        }
    }

    /**
     * Indicates whether warnings shall be presented for the specified type of problems.
     * 
     * @param type the type of problems
     * @return <code>true</code> if warnings shall be presented for the specified type of problems,
     *         <code>false</code> otherwise
     */
    public static boolean shouldShowWarnings(ShowProblemsType type)
    {
        // Warnings are shown for ALL and ERRORS_AND_WARNINGS.
        switch (type)
        {
            case ERRORS:
            case NONE:
                return false;

            default:
                return true;
        }
    }

    /**
     * Drops the cached setting and schedules a clean build of the project, so the markers are
     * rebuilt under the current setting.
     */
    public static void removeProjectCache(final IProject project)
    {
        mCachedConfigMap.remove(project);

        Job job = new Job("Rebuild project " + project.getName())
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                try
                {
                    project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
                    return Status.OK_STATUS;
                }
                catch (CoreException e)
                {
                    e.printStackTrace();
                    // A failed build ends the job with CANCEL_STATUS.
                    return Status.CANCEL_STATUS;
                }
            }
        };

        job.schedule();
    }

    public static boolean isInvalidTitleLength(final String value)
    {
        return checkMaxByteSize(value, MAX_TITLE_SIZE);
    }

    public static boolean isInvalidDescriptionLength(final String value)
    {
        return checkMaxByteSize(value, MAX_DESCRIPTION_SIZE);
    }

    /**
     * Counts UTF-8 bytes, not characters. For example, 65 characters like "ä" take 130 bytes,
     * which is over the title limit of 128. Exactly maxSize bytes is still valid, and null is
     * never invalid.
     */
    private static boolean checkMaxByteSize(final String value, int maxSize)
    {
        if (value != null)
        {
            try
            {
                return value.getBytes(DEFAULT_DB_ENCODING).length > maxSize;
            }
            catch (UnsupportedEncodingException e)
            {
                Debug.reportException(e.getLocalizedMessage(), e);
            }
        }
        return false;
    }

}
