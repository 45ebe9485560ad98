// Stand-in for the cluster's closable iterator over a remote query that the repository monitor tracks.
package com.zenvatra.raft.evaluate;

import com.zenvatra.trree.RepositoryMonitorTrackRecordHelper;
import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;

import java.util.Iterator;

public class ClosableMonitoredClusterQueryIterator<T> implements Iterator<T>, AutoCloseable {
    private final Iterator<T> delegate;
    private final RepositoryMonitorTrackRecordHelper helper;
    private final RepositoryMonitorTrackRecordImpl record;

    @SuppressWarnings("unchecked")
    public ClosableMonitoredClusterQueryIterator(Iterator delegate, RepositoryMonitorTrackRecordHelper helper, RepositoryMonitorTrackRecordImpl record) {
        this.delegate = delegate;
        this.helper = helper;
        this.record = record;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public T next() {
        return delegate.next();
    }

    /** Closes the track record and the delegate: the query no longer runs. */
    @Override
    public void close() throws Exception {
        helper.closeTrackRecord(record);
        if (delegate instanceof AutoCloseable closeable) {
            closeable.close();
        }
    }
}
