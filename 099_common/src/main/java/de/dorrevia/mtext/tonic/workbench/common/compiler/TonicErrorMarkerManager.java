/*
 * Keeps, through the shared INSTANCE and for each workspace file, the list of TonicErrorMarkerInfo
 * entries that stand for markers. addErrorMarker merges a report into an existing equivalent entry
 * and raises that entry's reference count. deleteErrorMarker lowers the count and drops the entry
 * once it is no longer shared. Around a save, saveStarted removes the file's workspace markers but
 * keeps the entries, and saveFinished recreates markers for entries that are still referenced.
 * updateErrorMarkerInfo moves the stored positions when an existing marker's attributes change.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class TonicErrorMarkerManager
{
    public static final TonicErrorMarkerManager INSTANCE = new TonicErrorMarkerManager();

    /**
     * A file's list is created on its first report, and entries are appended in arrival order.
     */
    private Map<IFile, List<TonicErrorMarkerInfo>> mErrorMarkerInfoMap = new HashMap<>();

    public void addErrorMarker(TonicErrorMarkerInfo markerInfo)
    {
        if (markerInfo != null)
        {
            IFile file = markerInfo.getFile();
            List<TonicErrorMarkerInfo> markers = mErrorMarkerInfoMap.get(file);
            if (markers == null)
            {
                markers = new ArrayList<TonicErrorMarkerInfo>();
                markers.add(markerInfo);
                markerInfo.createErrorMarker();

                mErrorMarkerInfoMap.put(file, markers);
            }
            else
            {
                // Equivalence follows TonicErrorMarkerInfo.compare. A second report with the same
                // line, message, severity and file therefore reuses the first entry and its marker
                // instead of adding a new one.
                TonicErrorMarkerInfo marker = findExistingMarker(markers, markerInfo);
                if (marker == null)
                {
                    marker = markerInfo;
                    markers.add(marker);
                }
                marker.createErrorMarker();
            }
        }
    }

    private TonicErrorMarkerInfo findExistingMarker(List<TonicErrorMarkerInfo> markers,
            TonicErrorMarkerInfo markerInfo)
    {
        for (TonicErrorMarkerInfo info : markers)
        {
            if (info.compare(markerInfo))
                return info;
        }
        return null;
    }

    public void deleteErrorMarker(TonicErrorMarkerInfo markerInfo) throws CoreException
    {
        if (markerInfo != null)
        {
            List<TonicErrorMarkerInfo> markers = mErrorMarkerInfoMap.get(markerInfo.getFile());
            if (markers != null)
            {
                for (Iterator<TonicErrorMarkerInfo> it = markers.iterator(); it.hasNext();)
                {
                    TonicErrorMarkerInfo info = it.next();
                    if (info.compare(markerInfo))
                    {
                        // The shared state is read before the count drops. An entry held by two
                        // reports stays listed after one delete, while an entry held by one report
                        // is removed and the search stops.
                        boolean isShared = info.isShared();
                        info.deleteErrorMarker();
                        if (!isShared)
                        {
                            markers.remove(info);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries whose stored values match the old attribute map take the new line and positions; a
     * missing new value becomes -1.
     */
    public void updateErrorMarkerInfo(IFile file, Map<String, Object> attributesBefore,
            Map<String, Object> attributesAfter)
    {
        List<TonicErrorMarkerInfo> markers = mErrorMarkerInfoMap.get(file);
        if (markers == null || markers.isEmpty())
            return;

        markers.forEach(info ->
        {
            if (info.compareAttributes(attributesBefore))
            {
                Object ln = attributesAfter.get("lineNumber");
                int lineNumber = ln != null ? (Integer) ln : -1;

                if (info.getLineNumber() != lineNumber)
                    info.updateAttribute("lineNumber", lineNumber);

                Object chs = attributesAfter.get("charStart");
                int charStart = chs != null ? (Integer) chs : -1;

                if (info.getStartPosition() != charStart)
                    info.updateAttribute("charStart", charStart);

                Object che = attributesAfter.get("charEnd");
                int charEnd = che != null ? (Integer) che : -1;

                if (info.getEndPosition() != charEnd)
                    info.updateAttribute("charEnd", charEnd);
            }
        });
    }

    private void updateErrorMarkers(IFile file)
    {
        List<TonicErrorMarkerInfo> markers = mErrorMarkerInfoMap.get(file);
        if (markers == null || markers.isEmpty())
            return;
        markers.forEach(
                markerInfo -> markerInfo.updateErrorMarker());
    }

    /**
     * Only the workspace markers are deleted. Entries and their counts stay, so updateErrorMarkers
     * can restore the markers later.
     */
    private void removeErrorMarkers(IFile file)
    {
        List<TonicErrorMarkerInfo> markers = this.mErrorMarkerInfoMap.get(file);
        if (markers == null || markers.isEmpty())
            return;
        markers.forEach(markerInfo ->
        {
            try
            {
                markerInfo.removeErrorMarker();
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
        });
    }

    /**
     * Pair this with saveFinished for the same file, or that file's markers stay removed; a null
     * file is ignored.
     */
    public void saveStarted(IFile file)
    {
        if (file != null)
            removeErrorMarkers(file);
    }

    public void saveFinished(IFile file)
    {
        if (file != null)
            updateErrorMarkers(file);
    }
}
