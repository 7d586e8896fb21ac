/*
 * Exposes one server's statistics snapshot, held as a replaceable data object, through typed
 * getters and a generic property lookup, and lets listeners watch for the snapshot being swapped.
 * The typed getters read the snapshot through getDetailInfo, getProperty dispatches each
 * StatisticsProperty constant to one of them, and toString walks every constant through
 * getProperty. setData replaces the snapshot and then notifies the registered listeners
 * synchronously on the calling thread, passing both the old and the new snapshot.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.clientserver.TaskResultStatistics;
import de.dorrevia.mtext.internalapi.activation.ServerComponent;
import de.dorrevia.mtext.internalapi.activation.ServerStatistics;
import de.dorrevia.mtext.internalapi.activation.ServerType;
import de.dorrevia.mtext.internalapi.activation.StatisticsProperty;
import de.dorrevia.notifications.api.ComponentId;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

abstract class ServerStatisticsImpl implements ServerStatistics, ServerComponent {
    /**
     * Current snapshot; it is not final because setData swaps it, so the same getter can return
     * different values on two calls.
     */
    private TaskResultStatistics mData;

    private final ComponentId mComponent;

    /**
     * Created lazily on the first add and set back to null when the last listener is removed, so
     * firing with no listeners allocates nothing.
     */
    private ArrayList<PropertyChangeListener> mPropertyListeners;

    ServerStatisticsImpl(ComponentId component, TaskResultStatistics data) {
        mComponent = component;
        mData = data;
    }

    public ServerType getServerType() {
        // Only the installer component maps to ACTIVATION; every other component id yields MTEXT.
        if (ComponentId.INSTALLER.equals(mComponent)) {
            return ServerType.ACTIVATION;
        }
        return ServerType.MTEXT;
    }

    public String getHostName() throws MTextCommunicationException {
        return getDetailInfo().getServerName();
    }

    /**
     * The typed getters and getHostName all read through this method, while isAvailable and
     * getServerId read the field directly, so an override in a subclass in this package would
     * affect only the former.
     */
    TaskResultStatistics getDetailInfo() {
        return mData;
    }

    public Object getProperty(StatisticsProperty property) throws MTextCommunicationException {
        switch (property) {
            case SERVER_TYPE:
                return getServerType();
            case HOST_NAME:
                return getHostName();
            case JOB_EXECUTION_TIME:
                return getJobExecutionTime();
            case JOB_WAITING_TIME:
                return getJobWaitingTime();
            case FINISHED_JOBS:
                return getFinishedJobs();
            case AVERAGE_JOB_WAITING_TIME:
                return getAverageJobWaitingTime();
            case AVERAGE_JOB_EXECUTION_TIME:
                return getAverageJobExecutionTime();
            case JAVA_HEAP_SIZE:
                return getJavaHeapSize();
            case JAVA_FREE_MEMORY:
                return getJavaFreeMemory();
            case SERVER_TIME:
                return getServerTime();
        }
        // Reached for any constant that none of the cases above returns for.
        throw new IllegalArgumentException("Unexpected StatisticsProperty value " + property);
    }

    public String toString() {
        String crlf  = System.getProperty("line.separator");
        StringBuffer result = new StringBuffer();
        result.append("Server (");
        result.append(")");
        result.append(crlf);
        // Only a communication failure is caught: the lines appended before it stay in the result
        // and the failure note is added after them.
        try {
            StatisticsProperty[] properties = StatisticsProperty.values();
            for (StatisticsProperty prop : properties) {
                result.append(prop.toString());
                result.append("=");
                result.append(getProperty(prop));
                result.append(crlf);
            }
        } catch (MTextCommunicationException e) {
            result.append("Failed to retrieve server statistics");
        }
        return result.toString();
    }

    public long getJobExecutionTime() {
        return getDetailInfo().getTotalExecutingTime();
    }

    public long getFinishedJobs() {
        return getDetailInfo().getFinishedJobsCount();
    }

    public double getAverageJobExecutionTime() {
        return getDetailInfo().getAverageServingTime();
    }

    public double getAverageJobWaitingTime() {
        return getDetailInfo().getAverageWaitingTime();
    }

    public long getJobWaitingTime() {
        return getDetailInfo().getTotalWaitingTime();
    }

    public double getServerTime() {
        return getDetailInfo().getServerTime();
    }

    public long getJavaFreeMemory() {
        return getDetailInfo().getJavaFreeMemory();
    }

    public long getJavaHeapSize() {
        return getDetailInfo().getJavaHeapSize();
    }

    public ServerStatistics getStatistics() {
        return this;
    }

    public boolean isAvailable() {
        return mData.isAvailable();
    }

    public String getServerId() {
        return mData.getServerId();
    }

    public void setData(TaskResultStatistics data) {
        // The old value is kept so the event carries both snapshots; the event is fired even when
        // the new snapshot is the same object as the old one.
        TaskResultStatistics previous = mData;
        mData = data;

        firePropertyChangeEvent("data", previous, data);
    }

    public void addPropertyChangeListener(PropertyChangeListener value) {
        if (value == null)
            new NullPointerException();

        if (mPropertyListeners == null)
            mPropertyListeners = new ArrayList<PropertyChangeListener>();

        // Duplicates are not filtered, so a listener added twice is notified twice per change and
        // needs two removals.
        mPropertyListeners.add(value);
    }

    public void removePropertyChangeListener(PropertyChangeListener value) {
        if (mPropertyListeners != null) {
            // Removes only the first matching entry.
            mPropertyListeners.remove(value);
            if (mPropertyListeners.isEmpty())
                mPropertyListeners = null;
        }
    }

    private void firePropertyChangeEvent(String property, Object oldValue, Object newValue) {
        if (mPropertyListeners != null) {
            // The size is read once before the loop, and one event object is shared by all
            // listeners.
            int cnt = mPropertyListeners.size();
            PropertyChangeEvent evt = new PropertyChangeEvent(this, property, oldValue, newValue);
            for (int i=0; i < cnt; i++) {
                PropertyChangeListener propertyChangeListener = mPropertyListeners.get(i);
                propertyChangeListener.propertyChange(evt);
            }
        }
    }
}
