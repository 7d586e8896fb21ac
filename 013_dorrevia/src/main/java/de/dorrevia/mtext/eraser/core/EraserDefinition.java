package de.dorrevia.mtext.eraser.core;

import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.util.debug.Debug;

import it.sauronsoftware.cron4j.Predictor;

import java.util.Calendar;
import java.util.Date;

/**
 * Definition of a single eraser. It is created via {@link EraserConfigurationParser}.
 */
public class EraserDefinition {

    /**
     * Stored in upper case; name lookups must use the upper-case form.
     */
    private String mName;

    private String mDescription;

    /**
     * False unless the active attribute is "true".
     */
    private boolean mActive;

    private Filter mFilter;

    private String mFolder;

    private String mSchedulePattern;

    public EraserDefinition() {
    }

    /**
     * Get name of eraser
     *
     * @return name
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name name to set, stored in upper case
     */
    public void setName(String name) {
        // Null stays null, so checkEraserName can still detect a missing name.
        mName = (name != null ? name.toUpperCase() : name);
    }

    /**
     * @return description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description description to set
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return active
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * @param active active to set
     */
    public void setActive(boolean active) {
        this.mActive = active;
    }

    /**
     * @return filter
     */
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * @param filter filter to set
     */
    public void setFilter(final Filter filter) {
        mFilter = filter;
    }

    /**
     * @return schedule pattern
     */
    public String getSchedulePattern() {
        return mSchedulePattern;
    }

    /**
     * @param schedulePattern schedule pattern to set
     */
    public void setSchedulePattern(String schedulePattern) {
        this.mSchedulePattern = schedulePattern;
    }

    /**
     * Returns the next time when the erase process is scheduled.
     *
     * @param now <code>true</code> returns the actual time plus one minute,
     * <code>false</code> returns next scheduled time of the schedule pattern
     * @return next time when the erase process is scheduled, or null if the pattern cannot be evaluated
     */
    public Date getNextScheduleDate(boolean now) {
        Date startTime;
        // The current time plus one minute; for example, a call at 10:15:30 yields 10:16:30.
        if (now) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, 1);
            startTime = cal.getTime();
        } else {
            try {
                // The next match is computed from the current time. If the pattern cannot be
                // evaluated, the exception is logged and null is returned.
                Predictor predictor = new Predictor(mSchedulePattern);
                startTime = predictor.nextMatchingDate();
            } catch (Exception e) {
                Debug.reportException(e.getLocalizedMessage(), e);
                startTime = null;
            }
        }
        return startTime;
    }

    /**
     * @return folder
     */
    public String getFolder() {
        return mFolder;
    }

    /**
     * @param folder the folder to set
     */
    public void setFolder(String folder) {
        this.mFolder = folder;
    }
}
