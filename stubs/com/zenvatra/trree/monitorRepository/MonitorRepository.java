// Stand-in for the database engine's repository, which keeps its running operations.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.OwlimSchemaRepository;
import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.Sail;

public class MonitorRepository extends SailRepository {

    private final OwlimSchemaRepository owlimSail;
    private final Map<String, RepositoryMonitorTrackRecordImpl> trackRecords = new ConcurrentHashMap<>();

    public MonitorRepository(Sail sail, OwlimSchemaRepository owlimSail) {
        super(sail);
        this.owlimSail = owlimSail;
    }

    public OwlimSchemaRepository getOwlimSail() {
        return owlimSail;
    }

    @Override
    public MonitorRepositoryConnection getConnection() {
        if (!isInitialized()) {
            init();
        }
        return new MonitorRepositoryConnection(this, getSail().getConnection(), trackRecords);
    }

    public Collection<RepositoryMonitorTrackRecordImpl> getTrackRecords() {
        return trackRecords.values();
    }

    /**
     * Aborts the running operation of that alias; false when none runs.
     */
    public boolean abortQuery(String trackAlias) {
        RepositoryMonitorTrackRecordImpl record = trackRecords.get(trackAlias);
        if (record == null) {
            return false;
        }
        record.abort();
        return true;
    }
}
