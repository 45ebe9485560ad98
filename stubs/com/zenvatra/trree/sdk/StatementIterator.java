// Stand-in for the database engine's iterator over statements as entity ids.
package com.zenvatra.trree.sdk;

import java.util.Iterator;
import java.util.List;

public class StatementIterator {

    public long subject;
    public long predicate;
    public long object;
    public long context;

    private final Iterator<long[]> rows;

    public StatementIterator(List<long[]> rows) {
        this.rows = rows.iterator();
    }

    public boolean next() {
        if (!rows.hasNext()) {
            return false;
        }
        long[] row = rows.next();
        subject = row[0];
        predicate = row[1];
        object = row[2];
        context = row[3];
        return true;
    }
}
