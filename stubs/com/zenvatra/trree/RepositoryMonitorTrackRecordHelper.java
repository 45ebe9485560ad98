// Stand-in for the database engine's helper that opens and closes a connection's track records.
package com.zenvatra.trree;

import java.util.Map;

public class RepositoryMonitorTrackRecordHelper {

    private final Map<String, RepositoryMonitorTrackRecordImpl> running;
    private RepositoryMonitorTrackRecordImpl current;

    public RepositoryMonitorTrackRecordHelper(Map<String, RepositoryMonitorTrackRecordImpl> running) {
        this.running = running;
    }

    /**
     * Opens a new record, running until it is closed.
     */
    public RepositoryMonitorTrackRecordImpl getTrackRecord() {
        current = new RepositoryMonitorTrackRecordImpl();
        running.put(current.getTrackAlias(), current);
        return current;
    }

    public void closeTrackRecord(RepositoryMonitorTrackRecordImpl record) {
        running.remove(record.getTrackAlias());
    }

    public void registerTrackRecordQuery(RepositoryMonitorTrackRecordImpl.Aborter aborter) {
        current.setAborter(aborter);
    }

    public void registerTrackRecordSparqlString(String queryString) {
        current.setQueryString(queryString);
    }
}
