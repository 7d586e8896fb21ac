/*
 * Pairs an array of instant-stack settings with the store state at which they are valid; Receiver
 * returns this from getInstantStackQualifierConfiguration.
 */
package de.dorrevia.moms.server.receiver.instantstack;

import de.dorrevia.moms.MtextResourceStoreState;

import java.io.Serializable;

public class InstantStackQualifierConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private InstantStackSettings[] instantStackSettings;

    private MtextResourceStoreState mtextResourceStoreState;

    public InstantStackQualifierConfiguration(InstantStackSettings[] instantStackSettings,
        MtextResourceStoreState mtextResourceStoreState) {
        // A null array becomes an empty one, so getInstantStackSettings never returns null; a
        // given array is stored without copying.
        this.instantStackSettings = instantStackSettings == null ? new InstantStackSettings[0] : instantStackSettings;
        this.mtextResourceStoreState = mtextResourceStoreState;
    }

    @Override
    public String toString() {
        // Output is the class name, one line per setting, then "Configuration valid at: " and the
        // store state.
        StringBuilder str = new StringBuilder(getClass().getSimpleName()).append(":").append("\n");
        if (instantStackSettings != null) {
            for (InstantStackSettings instantStackSetting : instantStackSettings) {
                str.append(instantStackSetting).append("\n");
            }
        }
        str.append("Configuration valid at: ").append(mtextResourceStoreState);
        return str.toString();
    }

    public InstantStackSettings[] getInstantStackSettings() {
        return instantStackSettings;
    }

    public MtextResourceStoreState getMtextResourceStoreState() {
        return mtextResourceStoreState;
    }
}
