package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.preferences.MarkerType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * {@link ProblemReporter} accepts all problems reported during the compilation
 * process and stores marker information for each reported error.
 */
class ProblemReporter
{
    /**
     * Markers of this type are cleared and recreated on each compile of a file.
     */
    static final String TONIC_VALIDATOR_MARKER = "de.dorrevia.mtext.tonic.workbench.common.TonicSyntaxCheckCompiler";
    private final IFile mFile;
    private final HashMap<Object, InputLocation> mLocations;
    private int mTaskCounter;

    /**
     * Standard constructor to assign the required objects.
     * 
     * @param file the file being compiled.
     * @param locations the object locations debug information.
     */
    public ProblemReporter(IFile file, HashMap<Object, InputLocation> locations)
    {
        mFile = file;
        mLocations = locations;
        // Building a reporter clears this file's validator and task markers from the previous
        // compile. A second reporter made during the same compile would erase markers already
        // reported. DEPTH_ZERO limits this to the file itself, and false leaves marker subtypes in
        // place.
        if (mFile.isAccessible())
        {
            try
            {
                mFile.deleteMarkers(TONIC_VALIDATOR_MARKER, false, IResource.DEPTH_ZERO);
                // Only task markers created by this class, which carry a Counter attribute, are
                // removed.
                for (IMarker marker : mFile.findMarkers(IMarker.TASK, false, IResource.DEPTH_ZERO))
                {
                    if (marker.getAttribute("Counter", -1) > 0)
                    {
                        marker.delete();
                    }
                }
            }
            catch (CoreException e)
            {
                // If clearing fails, it is only logged, so stale markers may remain next to the
                // new ones.
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
        }
    }

    private void createMarker(int severity, String message, int lineNumber)
    {
        // Inaccessible files, such as deleted files or files in closed projects, get no markers.
        // Creation failures are logged, not thrown.
        if (mFile.isAccessible())
        {
            try
            {
                IMarker marker = mFile.createMarker(TONIC_VALIDATOR_MARKER);
                HashMap<String, Object> attrs = new HashMap<String, Object>();
                attrs.put(IMarker.SEVERITY, severity);
                attrs.put(IMarker.MESSAGE, message);
                attrs.put(IMarker.LINE_NUMBER, lineNumber);
                marker.setAttributes(attrs);
            }
            catch (CoreException ex)
            {
                CommonPlugin.logError(getClass(), ex.getMessage(), ex);
            }
        }
    }

    private void createTaskMarker(int lineNumber, int charOffset, String message, String prefix, CommentPriority priority)
    {
        if (mFile.isAccessible())
        {
            try
            {
                IMarker marker = mFile.createMarker(IMarker.TASK);
                int taskPriority = IMarker.PRIORITY_NORMAL;
                // A null priority, or any value other than LOW and HIGH, maps to PRIORITY_NORMAL.
                if (priority != null)
                {
                    switch (priority)
                    {
                    case LOW:
                        taskPriority = IMarker.PRIORITY_LOW;
                        break;
                    case HIGH:
                        taskPriority = IMarker.PRIORITY_HIGH;
                        break;
                    default:
                        break;
                    }
                }
                marker.setAttribute(IMarker.PRIORITY, taskPriority);
                marker.setAttribute(IMarker.MESSAGE, prefix + message);
                marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
                marker.setAttribute(IMarker.USER_EDITABLE, Boolean.FALSE);
                // Task markers are numbered from 1 per reporter in creation order. The number is
                // skipped if an earlier attribute write failed.
                mTaskCounter++;
                marker.setAttribute("Counter", mTaskCounter);
                // An offset of -1 means unknown, so no character range is set. A known offset
                // gives a zero-length range, e.g. start 40 and end 40.
                if (charOffset > -1)
                {
                    marker.setAttribute(IMarker.CHAR_START, charOffset);
                    marker.setAttribute(IMarker.CHAR_END, charOffset);
                }
            }
            catch (CoreException except)
            {
                CommonPlugin.logError(getClass(), except.getMessage(), except);
            }
        }
    }

    /**
     * An included resource could not be found.
     * 
     * @param uri the URI of the resource.
     * @param location the location of the resource.
     */
    public void referencedResourceNotFound(String uri, Object location)
    {
        // Missing resources are always errors; this severity is not read from preferences.
        createMarker(IMarker.SEVERITY_ERROR, location, MessageFormat.format(
                Messages.getString("ProblemReporter.resourceNotFound"), uri));
    }

    /**
     * A region name is used more than once.
     *
     * @param regionName the name of the region.
     * @param location the region with the duplicated name.
     */
    public void duplicateRegionName(String regionName, Object location)
    {
        createMarker(IMarker.SEVERITY_ERROR, location, MessageFormat.format(
                Messages.getString("ProblemReporter.duplicateRegionName"), regionName));
    }

    public void aLToolbarRepresentationNotExist(String actionLink, String aLTRName, Object location)
    {
        createMarker(IMarker.SEVERITY_ERROR, location, MessageFormat.format(
                Messages.getString("ProblemReporter.aLInToolbarActionNotDefined"), actionLink, aLTRName));
    }

    private void createMarker(int severity, Object location, String message)
    {
        // A negative severity means the check is switched off, so no marker is created.
        // getMarkerSeverity returns -1 for that case.
        if (severity < 0)
        {
            return;
        }
        createMarker(severity, message, getLineNumber(location));
    }

    /**
     * Objects not in the location map, or at UNKWNON, get line 0, which stands for no known line.
     */
    private int getLineNumber(Object location)
    {
        InputLocation inputLocation = mLocations.get(location);
        return inputLocation == null || inputLocation == InputLocation.UNKWNON ? 0 : inputLocation
                .getLineNumber();
    }

    /**
     * Returns -1 for unknown objects, which createTaskMarker takes as "no character range".
     */
    private int getCharOffset(Object location)
    {
        InputLocation inputLocation = mLocations.get(location);
        return inputLocation == null || inputLocation == InputLocation.UNKWNON ? -1 : inputLocation
                .getCharacterOffset();
    }

    /**
     * The preference holds a MarkerType constant name, and its ordinal is used directly as the
     * marker severity. Ordinal 0 becomes -1 and suppresses the marker. Ordinal 2 gives 2, the
     * value of IMarker.SEVERITY_ERROR. Reordering MarkerType therefore changes severities. A value
     * that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    public int getMarkerSeverity(String id)
    {
        String name = CommonPlugin.getInstance().getPreferenceStore().getString(id);
        if (!name.isEmpty())
        {
            int severity = MarkerType.valueOf(name).ordinal();
            return severity > 0 ? severity : -1;
        }
        // An unset string preference reads as empty. It is logged and the marker is suppressed.
        CommonPlugin.logError(ProblemReporter.class.getName(), "Severity for marker " + id + " is not configured");
        return -1;
    }

    /**
     * A deprecated resource is referenced.
     * 
     * @param uri the URI of the resource.
     * @param deprecationMessage the message to extract the preferred resource to use.
     * @param location the location of the resource.
     */
    public void deprecatedResourceReference(String uri, String deprecationMessage, Object location)
    {
        createMarker(getMarkerSeverity("deprecatedResourcesMarker"), location,
                Messages.format("ProblemReporter.resourceIsDeprecated", uri, deprecationMessage));
    }

    /**
     * A deprecated datamodel node is referenced.
     * 
     * @param node the referenced datamodel node.
     * @param deprecationMessage the message to extract the preferred resource to use.
     * @param location the location of the deprecated datamodel node.
     */
    public void deprecatedDatamodelNodeReference(String node, String deprecationMessage, Object location)
    {
        createMarker(getMarkerSeverity("referenceToDeprecatedDatamodelNodeMarker"), location,
                Messages.format("ProblemReporter.datamodelNodeIsDeprecated", node, deprecationMessage));
    }

    /**
     * An unknown datamodel node is referenced.
     * 
     * @param uri
     *            the URI of the resource.
     * @param location
     *            the location of the resource.
     */
    public void unknownDatamodelNodeReference(String uri, Object location)
    {
        createMarker(getMarkerSeverity("referenceToNonExistingDatamodelNodeMarker"), location, Messages.format(
                "ProblemReporter.dataModelPathIsInvalid", uri));
    }

    /**
     * Reports a JavaScript syntax error so that it appears as marker.
     * 
     * @param problem
     *            the detail message of the exception
     * @param location
     *            the error location
     */
    public void jsSyntaxError(String problem, Object location)
    {
        createMarker(getMarkerSeverity("syntaxErrorInJavascriptExpressionMarker"), location, problem);
    }

    /**
     * Report a deserialization exception.
     * 
     * @param message the error message.
     * @param location the input location where the error happened.
     */
    public void serializationException(String message, InputLocation location)
    {
        // Uses the given InputLocation directly, not the location map, so location must not be
        // null.
        createMarker(IMarker.SEVERITY_ERROR, Messages.format("ProblemReporter.deserializationError", message), location.getLineNumber());
    }

    /**
     * Inform about an unexpected UI version.
     * 
     * @param location the location to add the marker.
     */
    public void unexpectedUIVersion(Object location)
    {
        createMarker(IMarker.SEVERITY_WARNING, location,
                Messages.getString("ProblemReporter.EDITOR_LAYOUT_VERSION_CHANGED"));
    }

    /**
     * Inform about an unexpected portal UI version.
     * 
     * @param location the location to add the marker.
     */
    public void unexpectedPortalUIVersion(Object location)
    {
        createMarker(IMarker.SEVERITY_WARNING, location,
                Messages.getString("ProblemReporter.PORTAL_UI_LAYOUT_VERSION_CHANGED"));
    }

    /**
     * Report an issue with FIXME: so that it appears as task.
     * @param location where the FIXME: is located
     * @param comment the comment
     * @param priority the priority of the FIXME: tag
     */
    public void fixme(Object location, String comment, CommentPriority priority)
    {
        createTaskMarker(getLineNumber(location), getCharOffset(location), comment, "FIXME: ", priority);
    }

    /**
     * Report an issue with TODO: so that it appears as task.
     * @param location where the TODO: comment is located
     * @param comment the comment text
     * @param priority the priority of the TODO: comment
     */
    public void todo(Object location, String comment, CommentPriority priority)
    {
        createTaskMarker(getLineNumber(location), getCharOffset(location), comment, "TODO: ", priority);
    }

    /**
     * Mark a value which exceeds maximum allowed size.
     * 
     * @param location
     *            the location to add the marker.
     */
    public void valueTooLong(Object location, String propertyName, Language language)
    {
        // Without a language, the generic message names only the property. With a language, the
        // locale's display name in the JVM default locale is added.
        if (language == null)
        {
            createMarker(IMarker.SEVERITY_WARNING, location,
                    MessageFormat.format(Messages.getString("ProblemReporter.ValueTooLong"), propertyName));
        } else {
            Locale locale = new Locale(language.getLanguage(), language.getCountry(), language.getVariant());
            createMarker(IMarker.SEVERITY_WARNING, location, MessageFormat.format(
                    Messages.getString("ProblemReporter.TranslationTooLong"), propertyName, locale.getDisplayName()));
        }
    }
}
