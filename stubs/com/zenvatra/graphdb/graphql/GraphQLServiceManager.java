// Stand-in for the database server's GraphQL service manager: what it serves per repository.
package com.zenvatra.graphdb.graphql;

import com.zenvatra.forest.sparql.GraphQLSparqlConnectionFactory;
import com.zenvatra.metamodel.storage.SchemaEntity;
import com.zenvatra.metamodel.storage.SomlIdManager;
import com.zenvatra.metamodel.storage.SomlSchemaStorage;
import com.zenvatra.metamodel.storage.UnreachableStoreException;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.ValidatingException;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.rbac.SecurityContext;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.repository.RepositoryConnection;

public class GraphQLServiceManager {

    private final GraphQLSparqlConnectionFactory readOnlyConnections;
    private final GraphQLSparqlConnectionFactory writeableConnections;
    private final Map<String, Served> served = new ConcurrentHashMap<>();
    private GraphQLSecurityConfigurer securityConfigurer;
    private SecurityContext securityContext;
    private GraphQLModelNotificationManager notificationManager;
    private volatile boolean securityEnabled;
    private volatile boolean clusterMode;

    public GraphQLServiceManager(File baseDir, GraphQLSparqlConnectionFactory readOnlyConnections,
                                 GraphQLSparqlConnectionFactory writeableConnections) {
        this.readOnlyConnections = readOnlyConnections;
        this.writeableConnections = writeableConnections;
    }

    public void setGraphQLSecurityConfigurer(GraphQLSecurityConfigurer securityConfigurer) {
        this.securityConfigurer = securityConfigurer;
    }

    public void configureSecurity(boolean securityEnabled) {
        this.securityEnabled = securityEnabled;
    }

    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    public void setModelNotifierManager(GraphQLModelNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Whether the current request passes the endpoints' role checks: always while security is off.
     */
    public boolean passesRbac() {
        return !securityEnabled || securityConfigurer.passesRbac(securityContext);
    }

    public boolean isClusterMode() {
        return clusterMode;
    }

    public SomlSchemaStorage getStorage(String repositoryId) throws UnreachableStoreException {
        return served(repositoryId).storage;
    }

    public Optional<String> getDefaultSchemaId(String repositoryId) {
        return Optional.ofNullable(servedOrThrow(repositoryId).defaultId);
    }

    /**
     * Binds the repository's default endpoint to the reference, or unbinds it for null.
     */
    public void setDefaultSchema(String repositoryId, String reference) {
        Served state = servedOrThrow(repositoryId);
        String somlId = reference == null ? null : SomlIdManager.INSTANCE.referenceToSomlId(reference);
        try {
            state.storage.setDefaultSchemaId(somlId);
        } catch (UnreachableStoreException e) {
            throw new IllegalStateException(e);
        }
        state.defaultId = somlId;
    }

    public boolean isEndpointActive(String repositoryId, String somlId) {
        return servedOrThrow(repositoryId).active.contains(somlId);
    }

    public void unregisterSchema(String repositoryId, String reference) {
        servedOrThrow(repositoryId).active.remove(SomlIdManager.INSTANCE.referenceToSomlId(reference));
    }

    /**
     * Every object name of the schema must be a GraphQL type name.
     */
    public void validateSchemaBinding(SomlSchema schema) {
        OperationResponse response = new OperationResponse();
        schema.getObjects().keySet().stream()
                .filter(name -> !name.matches("[_A-Za-z][_0-9A-Za-z]*"))
                .forEach(name -> response.addError("Object '" + name + "' is not a valid GraphQL type name"));
        if (!response.isValid()) {
            throw new ValidatingException(response);
        }
    }

    public Supplier<RepositoryConnection> getValidationManager(String repositoryId) {
        return () -> readOnlyConnections.getConnection(repositoryId);
    }

    public void unloadRepository(String repositoryId) {
        Served state = served.remove(repositoryId);
        if (state != null) {
            notificationManager.unregister(repositoryId, state.listener);
        }
    }

    public void clusterChanged(boolean clusterMode) {
        this.clusterMode = clusterMode;
        served.values().forEach(state -> state.stale = true);
    }

    public void shutdown() {
        Set.copyOf(served.keySet()).forEach(this::unloadRepository);
    }

    private Served servedOrThrow(String repositoryId) {
        try {
            return served(repositoryId);
        } catch (UnreachableStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    private Served served(String repositoryId) throws UnreachableStoreException {
        Served state = served.get(repositoryId);
        if (state == null) {
            state = new Served(repositoryId);
            state.load();
            served.put(repositoryId, state);
            notificationManager.register(repositoryId, state.listener);
        } else if (state.stale) {
            state.load();
        }
        return state;
    }

    /**
     * The active endpoints and the default one of a repository, as read from it and kept current by
     * its schema change notifications.
     */
    private class Served {
        final String repositoryId;
        final SomlSchemaStorage storage;
        volatile Set<String> active;
        volatile String defaultId;
        volatile boolean stale;
        final GraphQLModelNotifiable listener = new GraphQLModelNotifiable() {
            @Override
            public void clearAll() {
                stale = true;
            }

            @Override
            public void clear(String context) {
                stale = true;
            }

            @Override
            public void defaultSchemaRemoved() {
                defaultId = null;
            }

            @Override
            public void schemaChanged(String body, boolean added) {
                stale = true;
            }

            @Override
            public void endpointActivated(String somlId) {
                active.add(somlId);
            }

            @Override
            public void endpointDeactivated(String somlId) {
                active.remove(somlId);
            }

            @Override
            public void shutdown() {
                served.remove(repositoryId, Served.this);
            }
        };

        Served(String repositoryId) {
            this.repositoryId = repositoryId;
            this.storage = new SomlSchemaStorage(repositoryId, writeableConnections);
        }

        void load() throws UnreachableStoreException {
            stale = false;
            active = storage.getAll().stream()
                    .filter(entity -> Boolean.TRUE.equals(entity.getActive()))
                    .map(SchemaEntity::getSchemaId)
                    .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));
            defaultId = storage.getDefaultSchemaId().orElse(null);
        }
    }
}
