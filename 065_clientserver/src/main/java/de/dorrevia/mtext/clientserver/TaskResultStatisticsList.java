/*
 * Collects per-server-instance statistics into one task result and serialises them after the base
 * TaskResult fields. Each entry pairs a notification client id, a ComponentId and a
 * TaskResultStatistics. Entries are added with add and exposed read-only through getList. The
 * stream holds a count, then for each entry the client id, the component's integer id and the
 * statistics' own serialised fields.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.notifications.api.ComponentId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

@SuppressWarnings("unused")
public class TaskResultStatisticsList extends TaskResult {
  public static class ServerInstanceData {
    private final ComponentId mComponent;
    private final String mNfyClientId;
    private final TaskResultStatistics mStats;

    public ServerInstanceData( String nfyClientId, ComponentId component, TaskResultStatistics stats ) {
      mNfyClientId = nfyClientId;
      mComponent   = component;
      mStats       = stats;
    }

    public String getNfyClientId() {
      return mNfyClientId;
    }

    public ComponentId getComponent() {
      return mComponent;
    }

    public TaskResultStatistics getStats() {
      return mStats;
    }
  }

  private final ArrayList<ServerInstanceData> mList;

  public TaskResultStatisticsList( String taskId ) {
    super( taskId );
    mList = new ArrayList<>();
  }

  @Override
  public int getStreamParseableId() {
    return 3080;
  }

  public Collection<ServerInstanceData> getList() {
    // The view is backed by the live list, so later calls to add show through it.
    return Collections.unmodifiableList( mList );
  }

  public void add( ServerInstanceData stat ) {
    mList.add( stat );
  }

  @Override
  public void writeToStreamParser(StreamParser parser) throws StreamParserException {
    super.writeToStreamParser(parser);
    parser.writeIntData(mList.size());
    for( ServerInstanceData data : mList ) {
      parser.writeStringData( data.getNfyClientId() );
      // The component travels as its integer id and is rebuilt with ComponentId.getFromId when
      // reading. Each entry therefore needs a non-null component and stats when written.
      parser.writeIntData( data.getComponent().getId() );
      data.getStats().writeToStreamParser( parser );
    }
  }

  @Override
  public void readFromStreamParser(StreamParser parser) throws StreamParserException {
    super.readFromStreamParser(parser);
    // Entries are appended to the existing list rather than replacing it, so reading into an
    // instance that already holds entries keeps those entries.
    int count = parser.readIntData();
    for( int i=0; i<count; i++ ) {
      String clientId = parser.readStringData();
      ComponentId comp = ComponentId.getFromId( parser.readIntData() );
      TaskResultStatistics stats = new TaskResultStatistics();
      stats.readFromStreamParser( parser );
      mList.add( new ServerInstanceData( clientId, comp, stats ) );
    }
  }

}
