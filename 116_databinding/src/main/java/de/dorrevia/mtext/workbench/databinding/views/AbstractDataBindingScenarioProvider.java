/*
 * Base for scenario providers: it keeps a listener list and handles serial-letter navigation on
 * the active scenario. fireChangedEvent calls scenariosChanged on every registered listener. The
 * first, previous and next methods change the active scenario's serial index and then re-run the
 * scenario through executeScenario. They do this only when canChangeSerialLetterInstance returns
 * true, and that method returns false unless a subclass overrides it.
 */
package de.dorrevia.mtext.workbench.databinding.views;

import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProviderListener;

import org.eclipse.core.runtime.ListenerList;

public abstract class AbstractDataBindingScenarioProvider implements IDataBindingScenarioProvider
{
    private ListenerList mListeners = new ListenerList();

    public void addProviderListener(IDataBindingScenarioProviderListener listener)
    {
        mListeners.add(listener);
    }

    public void removeProviderListener(IDataBindingScenarioProviderListener listener)
    {
        mListeners.remove(listener);
    }

    public void fireChangedEvent()
    {
        // Loops over the array returned by getListeners rather than over the list itself.
        Object[] listeners = mListeners.getListeners();
        for(int i = 0; i < listeners.length; i++)
        {
            IDataBindingScenarioProviderListener listener = (IDataBindingScenarioProviderListener) listeners[i];
            listener.scenariosChanged();
        }
    }

    /**
     * The default of false makes all three navigation methods do nothing, so a subclass must
     * override this to enable navigation.
     */
    public boolean canChangeSerialLetterInstance()
    {
        return false;
    }

    public void firstSerialLetterInstance()
    {
        // The active scenario is fetched before the capability check, so getActiveScenario is
        // called even when navigation is disabled.
        Scenario activeScenario = getActiveScenario();

        if (canChangeSerialLetterInstance())
        {
            if (activeScenario == null)
                return; // no scenario selected

            activeScenario.setSerialInitialIndex(0);

            executeScenario(activeScenario);
        }
    }

    public void previousSerialLetterInstance()
    {
        Scenario activeScenario = getActiveScenario();

        if (canChangeSerialLetterInstance())
        {
            if (activeScenario == null)
                return; // no scenario selected

            int index = activeScenario.getSerialInitialIndex();
            // Stops at zero: from index 0 nothing changes and the scenario is not re-executed, so
            // the index never goes below 0.
            if (index > 0)
            {
                activeScenario.setSerialInitialIndex(index - 1);

                executeScenario(activeScenario);
            }
        }
    }

    public void nextSerialLetterInstance()
    {
        Scenario activeScenario = getActiveScenario();

        if (canChangeSerialLetterInstance())
        {
            if (activeScenario == null)
                return; // no scenario selected

            int index = activeScenario.getSerialInitialIndex();
            // No upper limit is checked here, so index 4 becomes 5 and the scenario is executed
            // with 5.
            activeScenario.setSerialInitialIndex(index + 1);

            executeScenario(activeScenario);
        }
    }


}
