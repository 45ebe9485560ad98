// Stand-in for the database engine: a sail that runs its plug-ins over a base sail.
package com.zenvatra.trree;

import com.zenvatra.graphdb.statistics.StatisticsListener;
import com.zenvatra.trree.sdk.ClearInterpreter;
import com.zenvatra.trree.sdk.Entities;
import com.zenvatra.trree.sdk.InitReason;
import com.zenvatra.trree.sdk.Plugin;
import com.zenvatra.trree.sdk.PluginBase;
import com.zenvatra.trree.sdk.PluginConnection;
import com.zenvatra.trree.sdk.ShutdownReason;
import com.zenvatra.trree.sdk.StatementListener;
import com.zenvatra.trree.sdk.UpdateInterpreter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.NotifyingSail;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailConnectionListener;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.helpers.NotifyingSailConnectionWrapper;
import org.eclipse.rdf4j.sail.helpers.NotifyingSailWrapper;

public class OwlimSchemaRepository extends NotifyingSailWrapper {

    private final Entities entities = new Entities();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final StatisticsListener statistics = new StatisticsListener();

    public OwlimSchemaRepository(NotifyingSail baseSail) {
        super(baseSail);
    }

    /**
     * Loads every registered plug-in and starts it.
     */
    @Override
    public void init() {
        super.init();
        ServiceLoader.load(Plugin.class, getClass().getClassLoader()).forEach(plugins::add);
        try (NotifyingSailConnection connection = getConnection()) {
            PluginConnection pluginConnection = new PluginConnection(entities, connection);
            plugins.forEach(plugin -> base(plugin).initialize(InitReason.DEFAULT, pluginConnection));
        }
    }

    @Override
    public void shutDown() {
        plugins.forEach(plugin -> base(plugin).shutdown(ShutdownReason.DEFAULT));
        plugins.clear();
        super.shutDown();
    }

    @Override
    public NotifyingSailConnection getConnection() {
        return new PluginSailConnection(super.getConnection());
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public StatisticsListener getStatistics() {
        return statistics;
    }

    private static PluginBase base(Plugin plugin) {
        return (PluginBase) plugin;
    }

    /**
     * Relays each added or removed statement and each clear to the plug-ins, as entity ids, as soon
     * as the change that made it returns, so a plug-in may read through the connection.
     */
    private class PluginSailConnection extends NotifyingSailConnectionWrapper implements SailConnectionListener {

        private final PluginConnection pluginConnection = new PluginConnection(entities, this);
        private final List<Change> pending = new ArrayList<>();

        private record Change(Statement statement, boolean added) {}

        PluginSailConnection(NotifyingSailConnection connection) {
            super(connection);
            connection.addConnectionListener(this);
        }

        @Override
        public void statementAdded(Statement statement) {
            pending.add(new Change(statement, true));
        }

        @Override
        public void statementRemoved(Statement statement) {
            pending.add(new Change(statement, false));
        }

        @Override
        public void addStatement(Resource subj, IRI pred, Value obj, Resource... contexts) {
            super.addStatement(subj, pred, obj, contexts);
            relayPending();
        }

        @Override
        public void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts) {
            super.addStatement(op, subj, pred, obj, contexts);
            relayPending();
        }

        @Override
        public void removeStatements(Resource subj, IRI pred, Value obj, Resource... contexts) {
            super.removeStatements(subj, pred, obj, contexts);
            relayPending();
        }

        @Override
        public void removeStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts) {
            super.removeStatement(op, subj, pred, obj, contexts);
            relayPending();
        }

        @Override
        public void endUpdate(UpdateContext op) {
            super.endUpdate(op);
            relayPending();
        }

        private void relayPending() {
            while (!pending.isEmpty()) {
                Change change = pending.removeFirst();
                relay(change.statement(), change.added());
            }
        }

        private void relay(Statement statement, boolean added) {
            long subject = pluginConnection.id(statement.getSubject());
            long predicate = pluginConnection.id(statement.getPredicate());
            long object = pluginConnection.id(statement.getObject());
            long context = pluginConnection.id(statement.getContext());
            for (Plugin plugin : plugins) {
                if (plugin instanceof StatementListener listener) {
                    if (added) {
                        listener.statementAdded(subject, predicate, object, context, true, pluginConnection);
                    } else {
                        listener.statementRemoved(subject, predicate, object, context, true, pluginConnection);
                    }
                }
                if (plugin instanceof UpdateInterpreter interpreter
                        && Arrays.stream(interpreter.getPredicatesToListenFor()).anyMatch(id -> id == predicate)) {
                    interpreter.interpretUpdate(subject, predicate, object, context, added, true, pluginConnection);
                }
            }
        }

        @Override
        public void clear(Resource... contexts) {
            long[] ids = contexts.length == 0 ? new long[]{0}
                    : Arrays.stream(contexts).mapToLong(pluginConnection::id).toArray();
            forEachClearInterpreter(ids, true);
            super.clear(contexts);
            relayPending();
            forEachClearInterpreter(ids, false);
        }

        private void forEachClearInterpreter(long[] contexts, boolean before) {
            for (Plugin plugin : plugins) {
                if (plugin instanceof ClearInterpreter interpreter) {
                    for (long context : contexts) {
                        if (before) {
                            interpreter.beforeClear(context, pluginConnection);
                        } else {
                            interpreter.afterClear(context, pluginConnection);
                        }
                    }
                }
            }
        }
    }
}
