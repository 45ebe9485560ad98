// Stand-in for the cluster's closable iterator over a remote query's results.
package com.zenvatra.raft.evaluate;

import com.zenvatra.graphdb.raft.grpc.Data;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ClosableClusterQueryIterator implements Iterator<Data>, AutoCloseable {
    private final Iterator<Data> delegate;
    private boolean closed;

    @SuppressWarnings("unchecked")
    public ClosableClusterQueryIterator(Iterator delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return !closed && delegate.hasNext();
    }

    @Override
    public Data next() {
        if (closed) {
            throw new NoSuchElementException();
        }
        return delegate.next();
    }

    @Override
    public void close() throws Exception {
        closed = true;
        if (delegate instanceof AutoCloseable closeable) {
            closeable.close();
        }
    }
}
