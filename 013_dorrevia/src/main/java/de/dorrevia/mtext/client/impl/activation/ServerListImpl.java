/*
 * Collects server components in insertion order through the package-private add. They can be
 * looked up by position or by server type together with server id.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.internalapi.activation.ServerComponent;
import de.dorrevia.mtext.internalapi.activation.ServerList;
import de.dorrevia.mtext.internalapi.activation.ServerType;

import java.util.ArrayList;
import java.util.List;

class ServerListImpl implements ServerList {

    private final List<ServerComponent> mStatistics = new ArrayList<ServerComponent>();

    public ServerListImpl() {
    }

    public int getCount() {
        return mStatistics.size();
    }

    public ServerComponent getServerComponent(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getCount() minus 1.
        return mStatistics.get(index);
    }

    /**
     * A linear scan returns the first component whose type and id both match, or null if none
     * does. A null server throws NullPointerException unless the list is empty.
     */
    public ServerComponent getServerComponent(ServerType server, String serverId) {
        int cnt = mStatistics.size();

        for (int i = 0; i < cnt; i++) {
            ServerComponent c = mStatistics.get(i);

            if (server.equals(c.getServerType()) && serverId.equals(c.getServerId())) {
                return c;
            }
        }

        return null;
    }

    void add(ServerComponent value) {
        mStatistics.add(value);
    }

    @Override
    public String toString() {
        // Writes one line per component using its toString, each followed by the platform line
        // separator; an empty list gives an empty string.
        StringBuffer result = new StringBuffer();
        String crlf = System.getProperty("line.separator");

        for (int i = 0; i < getCount(); i++) {
            result.append(getServerComponent(i));
            result.append(crlf);
        }

        return result.toString();
    }

}
