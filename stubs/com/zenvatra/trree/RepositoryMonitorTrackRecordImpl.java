// Stand-in for the database engine's record of a running operation, which the monitor can abort.
package com.zenvatra.trree;

import java.util.concurrent.atomic.AtomicLong;

public class RepositoryMonitorTrackRecordImpl implements RepositoryMonitorTrackRecord {

    private static final AtomicLong ALIASES = new AtomicLong();

    private final String trackAlias = String.valueOf(ALIASES.incrementAndGet());
    private Type type = Type.QUERY;
    private String queryString;
    private Aborter aborter;

    @FunctionalInterface
    public interface Aborter {
        void abort();
    }

    @Override
    public String getTrackAlias() {
        return trackAlias;
    }

    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getQueryString() {
        return queryString;
    }

    void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    void setAborter(Aborter aborter) {
        this.aborter = aborter;
    }

    public void abort() {
        if (aborter != null) {
            aborter.abort();
        }
    }
}
