// Stand-in for the database engine's repository connection, with its track records.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.RepositoryMonitorTrackRecordHelper;
import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;

import java.util.Map;

import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.SailRepositoryConnection;
import org.eclipse.rdf4j.sail.SailConnection;

public class MonitorRepositoryConnection extends SailRepositoryConnection {

    private final SailConnectionImpl sailConnectionImpl;

    MonitorRepositoryConnection(SailRepository repository, SailConnection connection,
                                Map<String, RepositoryMonitorTrackRecordImpl> trackRecords) {
        super(repository, connection);
        sailConnectionImpl = new SailConnectionImpl(new RepositoryMonitorTrackRecordHelper(trackRecords));
    }

    public SailConnectionImpl getSailConnectionImpl() {
        return sailConnectionImpl;
    }

    public static class SailConnectionImpl {
        private final RepositoryMonitorTrackRecordHelper trackRecordHelper;

        SailConnectionImpl(RepositoryMonitorTrackRecordHelper trackRecordHelper) {
            this.trackRecordHelper = trackRecordHelper;
        }

        public RepositoryMonitorTrackRecordHelper getTrackRecordHelper() {
            return trackRecordHelper;
        }
    }
}
