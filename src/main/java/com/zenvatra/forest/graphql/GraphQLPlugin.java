/*
 * Forwards repository statement events to the registered GraphQL model listeners. initialize
 * resolves four IRIs to entity ids once, and each callback compares the incoming predicate id
 * against them to pick a notification. Schema content additions and removals pass on the literal
 * body, and an activation statement triggers activation or deactivation by the schema's id.
 * Removing a bound-schema statement signals default-schema removal, and clearing a context clears
 * either one context or everything. Listeners are kept in registration order and are shut down and
 * dropped when the plugin shuts down.
 */
package com.zenvatra.forest.graphql;

import com.zenvatra.graphdb.graphql.GraphQLModelNotifiable;
import com.zenvatra.metamodel.storage.rdf4j.Constants;
import com.zenvatra.trree.sdk.ClearInterpreter;
import com.zenvatra.trree.sdk.Entities;
import com.zenvatra.trree.sdk.InitReason;
import com.zenvatra.trree.sdk.PluginBase;
import com.zenvatra.trree.sdk.PluginConnection;
import com.zenvatra.trree.sdk.ShutdownReason;
import com.zenvatra.trree.sdk.StatelessPlugin;
import com.zenvatra.trree.sdk.StatementIterator;
import com.zenvatra.trree.sdk.StatementListener;
import com.zenvatra.trree.sdk.UpdateInterpreter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;

public class GraphQLPlugin extends PluginBase implements ClearInterpreter, StatelessPlugin, UpdateInterpreter, StatementListener {

    public final static String PLUGIN_NAME = "GraphQL";

    /**
     * A LinkedHashSet notifies listeners in the order they registered and ignores a second
     * registration of the same listener.
     */
    private Set<GraphQLModelNotifiable> notifiables;

    private static final IRI SCHEMA_CONTENT = Constants.CONTENT;
    private static final IRI DEFAULT_SCHEMA = Constants.BOUND_SCHEMA;
    private static final IRI ACTIVE = Constants.ACTIVE;

    /**
     * These ids are filled by initialize and default to 0 before it runs, so predicate matching in
     * the callbacks depends on initialize having been called first.
     */
    private long schemaContent;
    private long defaultSchema;
    private long schemaId;
    private long active;

    public GraphQLPlugin() {
        notifiables = new LinkedHashSet<>();
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public void initialize(InitReason initReason, PluginConnection pluginConnection) {
        super.initialize(initReason, pluginConnection);

        // Each IRI's entity id is stored so that callbacks can match predicates by a plain long
        // comparison instead of resolving IRIs for every statement.
        schemaContent = pluginConnection.getEntities().put(SCHEMA_CONTENT, Entities.Scope.DEFAULT);
        defaultSchema = pluginConnection.getEntities().put(DEFAULT_SCHEMA, Entities.Scope.DEFAULT);
        schemaId = pluginConnection.getEntities().put(Constants.SCHEMA_ID, Entities.Scope.DEFAULT);
        active = pluginConnection.getEntities().put(ACTIVE, Entities.Scope.DEFAULT);
    }

    @Override
    public void beforeClear(long context, PluginConnection pluginConnection) {}

    @Override
    public void afterClear(long context, PluginConnection pluginConnection) {
        // Context id 0 is handled as clearing everything, so listeners drop all state; any other
        // id is resolved to its string form and only that context is cleared.
        if (context == 0) {
            notifiables.forEach(GraphQLModelNotifiable::clearAll);
        } else {
            String contextString = pluginConnection.getEntities().get(context).stringValue();
            notifiables.forEach(notifiable -> notifiable.clear(contextString));
        }
    }

    public void registerForModelUpdates(GraphQLModelNotifiable notifiable) {
        this.notifiables.add(notifiable);
    }

    public void unregisterForModelUpdates(GraphQLModelNotifiable notifiable) {
        this.notifiables.remove(notifiable);
    }

    public long[] getPredicatesToListenFor() {
        // Returns the bound-schema and active predicate ids; interpretUpdate reacts only to the
        // first of the two.
        return new long[]{defaultSchema, active};
    }

    @Override
    public boolean interpretUpdate(long subject, long predicate, long object, long context, boolean isAddition, boolean isExplicit, PluginConnection pluginConnection) {
        // Additions reach listeners through statementAdded instead; this method returns false in
        // every case.
        if (isAddition) return false;
        if (predicate == defaultSchema) {
            notifiables.forEach(GraphQLModelNotifiable::defaultSchemaRemoved);
        }
        return false;
    }

    @Override
    public boolean statementAdded(long subject, long predicate, long object, long context, boolean explicit, PluginConnection pluginConnection) {
        // The object of a content statement is a literal whose string value is the whole schema
        // body; true marks it as added.
        if (predicate == schemaContent) {
            String schemaBody = pluginConnection.getEntities().get(object).stringValue();
            notifiables.forEach(notifiable -> notifiable.schemaChanged(schemaBody, true));
        }

        // An activation statement also needs the subject's schema id, which
        // notifySchemaActivationChange looks up.
        if (predicate == active) {
            notifySchemaActivationChange(subject, object, pluginConnection);
        }

        return false;
    }

    @Override
    public boolean statementRemoved(long subject, long predicate, long object, long context, boolean explicit, PluginConnection pluginConnection) {
        // Mirrors statementAdded with false; the removed body is still read from the object id.
        if (predicate == schemaContent) {
            String schemaBody = pluginConnection.getEntities().get(object).stringValue();
            notifiables.forEach(notifiable -> notifiable.schemaChanged(schemaBody, false));
        }

        return false;
    }

    @Override
    public void shutdown(ShutdownReason reason) {
        // Listeners are shut down first, and the set is then emptied so that no later callback
        // reaches them.
        notifiables.forEach(GraphQLModelNotifiable::shutdown);
        notifiables.clear();
    }

    private void notifySchemaActivationChange(long subject, long object, PluginConnection pluginConnection) {
        // Reads the schema-id statements of the subject whose activation changed, passing 0 as the
        // context argument.
        StatementIterator schemaIdIterator = pluginConnection.getStatements().get(subject, schemaId, 0L);

        List<String> somlIds = new ArrayList<>();

        while (schemaIdIterator.next())
            somlIds.add(pluginConnection.getEntities().get(schemaIdIterator.object).stringValue());

        // One schema id is expected per subject; with assertions off, zero ids make getFirst throw
        // NoSuchElementException, and any ids after the first are ignored.
        assert (somlIds.size() == 1);

        String somlId = somlIds.getFirst();

        // Boolean.parseBoolean returns true only for "true" in any letter case, so a literal such
        // as "1" or "yes" is treated as deactivation.
        boolean isSchemaActive = Boolean.parseBoolean(pluginConnection.getEntities().get(object).stringValue());

        if (isSchemaActive) {
            notifiables.forEach(notifiable -> notifiable.endpointActivated(somlId));
        } else {
            notifiables.forEach(notifiable -> notifiable.endpointDeactivated(somlId));
        }
    }
}
