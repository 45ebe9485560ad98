// Stand-in for the database engine's view of a connection that a plug-in is handed.
package com.zenvatra.trree.sdk;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.SailConnection;

public class PluginConnection {

    private final Entities entities;
    private final SailConnection connection;

    public PluginConnection(Entities entities, SailConnection connection) {
        this.entities = entities;
        this.connection = connection;
    }

    public Entities getEntities() {
        return entities;
    }

    public Statements getStatements() {
        return new Statements();
    }

    public long id(Value value) {
        return value == null ? 0 : entities.put(value, Entities.Scope.DEFAULT);
    }

    /**
     * The statements that the connection sees, by entity ids; 0 matches any.
     */
    public class Statements {

        public StatementIterator get(long subject, long predicate, long object) {
            List<long[]> rows = new ArrayList<>();
            try (CloseableIteration<? extends Statement> statements = connection.getStatements(
                    (Resource) entities.get(subject), (IRI) entities.get(predicate), entities.get(object), false)) {
                statements.forEachRemaining(st -> rows.add(new long[]{
                        id(st.getSubject()), id(st.getPredicate()), id(st.getObject()), id(st.getContext())}));
            }
            return new StatementIterator(rows);
        }
    }
}
