// Stand-in for the database server's GraphQL operation counters.
package com.zenvatra.graphdb.statistics.models;

import java.util.concurrent.atomic.AtomicLong;

public class GraphQL {

    private final AtomicLong successfulReads = new AtomicLong();
    private final AtomicLong successfulWrites = new AtomicLong();
    private final AtomicLong failedReads = new AtomicLong();
    private final AtomicLong failedWrites = new AtomicLong();

    public void incrementSuccessfulReads() {
        successfulReads.incrementAndGet();
    }

    public void incrementSuccessfulWrites() {
        successfulWrites.incrementAndGet();
    }

    public void incrementFailedReads() {
        failedReads.incrementAndGet();
    }

    public void incrementFailedWrites() {
        failedWrites.incrementAndGet();
    }

    public long getSuccessfulReads() {
        return successfulReads.get();
    }

    public long getSuccessfulWrites() {
        return successfulWrites.get();
    }

    public long getFailedReads() {
        return failedReads.get();
    }

    public long getFailedWrites() {
        return failedWrites.get();
    }
}
