// Stand-in for the SOML library's schema storage: each endpoint is kept as statements in its repository.
package com.zenvatra.metamodel.storage;

import static com.zenvatra.metamodel.storage.rdf4j.Constants.ACTIVE;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.BOUND_SCHEMA;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.CONTENT;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.GRAPH;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.METADATA;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.REPOSITORY;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.SCHEMA_ID;

import com.github.jsonldjava.utils.JsonUtils;
import com.zenvatra.forest.sparql.GraphQLSparqlConnectionFactory;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.ValidatingException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;

public class SomlSchemaStorage {

    private final String repositoryId;
    private final GraphQLSparqlConnectionFactory connections;
    private final SomlSchemaParser parser = new SomlSchemaParser();

    public SomlSchemaStorage(String repositoryId, GraphQLSparqlConnectionFactory connections) {
        this.repositoryId = repositoryId;
        this.connections = connections;
    }

    public List<SchemaEntity> getAll() throws UnreachableStoreException {
        return withConnection(connection -> QueryResults.stream(connection.getStatements(null, SCHEMA_ID, null, GRAPH))
                .map(statement -> read(connection, statement.getSubject()))
                .toList());
    }

    public Optional<SchemaEntity> getEntity(String id) throws UnreachableStoreException {
        return withConnection(connection -> connection.hasStatement(subject(id), SCHEMA_ID, null, false, GRAPH)
                ? Optional.of(read(connection, subject(id))) : Optional.empty());
    }

    public Optional<String> get(String id) throws UnreachableStoreException {
        return withConnection(connection -> QueryResults.stream(connection.getStatements(subject(id), CONTENT, null, GRAPH))
                .map(statement -> statement.getObject().stringValue())
                .findFirst());
    }

    public Optional<SomlSchema> getParsed(String id) throws UnreachableStoreException, MalformedSomlException {
        Optional<String> yaml = get(id);
        try {
            return yaml.map(parser::parse);
        } catch (ValidatingException e) {
            throw new MalformedSomlException("Stored SOML schema '" + id + "' is malformed", e);
        }
    }

    public boolean contains(String id) throws UnreachableStoreException {
        return withConnection(connection -> connection.hasStatement(subject(id), SCHEMA_ID, null, false, GRAPH));
    }

    public void store(SchemaEntity entity) throws UnreachableStoreException {
        update(entity.getSchemaId(), entity);
    }

    /**
     * Replaces what is stored under the id by the entity, stored under its own id. Only the
     * statements that differ are written.
     */
    public void update(String id, SchemaEntity entity) throws UnreachableStoreException {
        entity.setLastModified(System.currentTimeMillis());
        Model statements = toStatements(entity);
        withConnection(connection -> {
            connection.begin();
            Model stored = QueryResults.asModel(connection.getStatements(subject(id), null, null, GRAPH));
            stored.stream().filter(statement -> !statements.contains(statement)).forEach(connection::remove);
            statements.stream().filter(statement -> !stored.contains(statement)).forEach(connection::add);
            connection.commit();
            return null;
        });
    }

    public void delete(String id) throws UnreachableStoreException {
        withConnection(connection -> {
            connection.remove(subject(id), null, null, GRAPH);
            return null;
        });
    }

    public Optional<String> getDefaultSchemaId() throws UnreachableStoreException {
        return withConnection(connection -> QueryResults.stream(connection.getStatements(REPOSITORY, BOUND_SCHEMA, null, GRAPH))
                .map(statement -> statement.getObject().stringValue())
                .findFirst());
    }

    /**
     * Binds the repository's default schema to the id, or unbinds it for null.
     */
    public void setDefaultSchemaId(String id) throws UnreachableStoreException {
        withConnection(connection -> {
            connection.begin();
            connection.remove(REPOSITORY, BOUND_SCHEMA, null, GRAPH);
            if (id != null) {
                connection.add(REPOSITORY, BOUND_SCHEMA, Values.literal(id), GRAPH);
            }
            connection.commit();
            return null;
        });
    }

    private SchemaEntity read(RepositoryConnection connection, Resource subject) {
        Model model = QueryResults.asModel(connection.getStatements(subject, null, null, GRAPH));
        SchemaEntity entity = new SchemaEntity();
        entity.overrideSchemaId(literal(model, SCHEMA_ID));
        entity.setOriginalDefinition(literal(model, CONTENT));
        entity.setActive(Optional.ofNullable(literal(model, ACTIVE)).map(Boolean::valueOf).orElse(null));
        try {
            entity.setSomlSchema(parser.parse(entity.getOriginalDefinition()));
        } catch (ValidatingException e) {
            // a stored schema that does not parse has no objects to count
        }
        try {
            Map<?, ?> metadata = (Map<?, ?>) JsonUtils.fromString(literal(model, METADATA));
            entity.setLabel((String) metadata.get("label"));
            entity.setDescription((String) metadata.get("description"));
            entity.setLastModified(((Number) metadata.get("lastModified")).longValue());
            entity.setWarnings(((Number) metadata.get("warnings")).intValue());
            entity.setErrors(((Number) metadata.get("errors")).intValue());
            entity.setWarningsMessage(strings(metadata.get("warningsMessage")));
            entity.setErrorsMessage(strings(metadata.get("errorsMessage")));
            entity.setEndpointCreationType((String) metadata.get("endpointCreationType"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entity;
    }

    private static Model toStatements(SchemaEntity entity) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("label", entity.getLabel());
        metadata.put("description", entity.getDescription());
        metadata.put("lastModified", entity.getLastModified());
        metadata.put("warnings", entity.getWarnings());
        metadata.put("errors", entity.getErrors());
        metadata.put("warningsMessage", entity.getWarningsMessage());
        metadata.put("errorsMessage", entity.getErrorsMessage());
        metadata.put("endpointCreationType", entity.getEndpointCreationType());
        IRI subject = subject(entity.getSchemaId());
        // the schema id comes first: a listener of the active flag looks it up
        Model model = new LinkedHashModel();
        model.add(subject, SCHEMA_ID, Values.literal(entity.getSchemaId()), GRAPH);
        model.add(subject, CONTENT, Values.literal(entity.getOriginalDefinition()), GRAPH);
        model.add(subject, ACTIVE, Values.literal(Boolean.TRUE.equals(entity.getActive())), GRAPH);
        try {
            model.add(subject, METADATA, Values.literal(JsonUtils.toString(metadata)), GRAPH);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return model;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object value) {
        return (List<String>) value;
    }

    private static String literal(Model model, IRI predicate) {
        return Models.objectString(model.filter(null, predicate, null)).orElse(null);
    }

    private static IRI subject(String id) {
        return Values.iri("urn:soml:endpoint:" + URLEncoder.encode(id, StandardCharsets.UTF_8));
    }

    private <T> T withConnection(Function<RepositoryConnection, T> action) throws UnreachableStoreException {
        try (RepositoryConnection connection = connections.getConnection(repositoryId)) {
            return action.apply(connection);
        } catch (RepositoryException e) {
            throw new UnreachableStoreException("Repository '" + repositoryId + "' is not reachable", e);
        }
    }
}
