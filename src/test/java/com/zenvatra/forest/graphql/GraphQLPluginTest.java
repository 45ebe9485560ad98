/*
 * Checks how the GraphQL plugin inside a monitored repository relays storage events to a
 * registered listener, and how GraphQLService sees endpoint activation. Each test starts a fresh
 * server over a temporary data directory and fetches the repository through the current semantic
 * location. It then takes the plugin named GraphQL from the sail and registers a recorder that
 * appends one string per callback to calls. The tests write to the repository directly, bypassing
 * the service, and assert on the recorded strings. They also assert on ensureEndpointIsActive,
 * which throws ResponseStatusException for an inactive endpoint.
 */
package com.zenvatra.forest.graphql;

import static com.zenvatra.forest.graphql.GraphQLServiceTest.MOVIES;
import static com.zenvatra.forest.graphql.ServerStart.REPO;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.ACTIVE;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.GRAPH;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.SCHEMA_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.graphql.controller.requests.UpdateEndpointRequest;
import com.zenvatra.graphdb.graphql.GraphQLModelNotifiable;
import com.zenvatra.trree.monitorRepository.MonitorRepository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.server.ResponseStatusException;

class GraphQLPluginTest {

  @TempDir
  Path dataDir;
  AnnotationConfigApplicationContext context;
  GraphQLService service;
  MonitorRepository repo;
  GraphQLPlugin plugin;
  /**
   * Shared by the recorder and the assertions. schemaChanged is recorded as "<added> <body>", so
   * additions start with "true " and removals with "false ".
   */
  final List<String> calls = new ArrayList<>();
  final GraphQLModelNotifiable recorder = new GraphQLModelNotifiable() {
    public void clearAll() { calls.add("clearAll"); }
    public void clear(String graph) { calls.add("clear " + graph); }
    public void defaultSchemaRemoved() { calls.add("defaultSchemaRemoved"); }
    public void schemaChanged(String body, boolean added) { calls.add(added + " " + body); }
    public void endpointActivated(String id) { calls.add("activated " + id); }
    public void endpointDeactivated(String id) { calls.add("deactivated " + id); }
    public void shutdown() { calls.add("shutdown"); }
  };

  @BeforeEach
  void start() {
    context = ServerStart.start(dataDir);
    service = context.getBean(GraphQLService.class);
    repo = (MonitorRepository) context.getBean(SemanticDataManagement.class).getCurrentLocationOrThrow()
        .sesameManager().getRepository(REPO);
    plugin = (GraphQLPlugin) repo.getOwlimSail().getPlugin("GraphQL");
    // Registered only after startup, so callbacks raised while the server started are not
    // recorded.
    plugin.registerForModelUpdates(recorder);
  }

  @AfterEach
  void stop() {
    // Closing the context destroys its beans, including SemanticDataManagement, whose shutdown
    // stops the repository manager before the next test builds a new one.
    context.close();
  }

  /**
   * Returns the subject whose schema id is "/soml/movies" in GRAPH. It fails when there is no such
   * statement, so callers need the movies schema imported first.
   */
  static Resource endpoint(RepositoryConnection c) {
    return c.getStatements(null, SCHEMA_ID, Values.literal("/soml/movies"), GRAPH).next().getSubject();
  }

  void setActive(String value) {
    try (RepositoryConnection c = repo.getConnection()) {
      // Every ACTIVE value is removed first, so exactly one literal remains after the add; the
      // endpoint is looked up afresh for each statement.
      c.remove(endpoint(c), ACTIVE, null, GRAPH);
      c.add(endpoint(c), ACTIVE, Values.literal(value), GRAPH);
    }
  }

  void assertActive(boolean active) {
    // The active case passes simply by not throwing.
    if (active) {
      service.ensureEndpointIsActive(REPO, "movies");
    } else {
      assertThrows(ResponseStatusException.class, () -> service.ensureEndpointIsActive(REPO, "movies"));
    }
  }

  @Test
  void schemaContentAddedAndRemovedIsRelayed() throws Exception {
    service.importYamlSchema(REPO, "movies.yaml", MOVIES, null);
    service.deleteSchema(REPO, "movies");
    List<String> changes = calls.stream().filter(c -> c.startsWith("true ") || c.startsWith("false ")).toList();
    assertEquals(2, changes.size(), calls.toString());
    // The added body starts with the imported YAML, so "id: movies" follows the "true " prefix.
    assertTrue(changes.getFirst().startsWith("true id: movies"), changes.getFirst());
    // The removal must carry the same body as the addition. For example, "true id: movies..." has
    // substring(4) " id: movies...", and with "false" in front that gives "false id: movies...".
    assertEquals("false" + changes.getFirst().substring(4), changes.getLast());
    service.importYamlSchema(REPO, "movies.yaml", MOVIES, null);
    assertActive(true);
    try (RepositoryConnection c = repo.getConnection()) {
      // Removing all of the endpoint's statements in GRAPH behind the service's back is expected
      // to deactivate it.
      c.remove(endpoint(c), null, null, GRAPH);
    }
    assertActive(false);
  }

  @Test
  void activationFollowsActiveStatements() throws Exception {
    service.importYamlSchema(REPO, "movies.yaml", MOVIES, null);
    UpdateEndpointRequest request = new UpdateEndpointRequest();
    // Edits through the service first, false then true, and checks the state after each edit.
    for (boolean active : new boolean[]{false, true}) {
      request.setActive(active);
      service.editEndpoint(REPO, "movies", request);
      assertActive(active);
    }
    // The test expects only the literal "true" to mean active: "yes" leaves the endpoint inactive,
    // and "true" makes it active again.
    setActive("yes");
    assertActive(false);
    setActive("true");
    assertActive(true);
  }

  @Test
  void defaultRemovedByAnotherWriterIsGone() throws Exception {
    service.importYamlSchema(REPO, "movies.yaml", MOVIES, null);
    UpdateEndpointRequest request = new UpdateEndpointRequest();
    request.setDefault(true);
    service.editEndpoint(REPO, "movies", request);
    assertTrue(service.getAllEndpoints(REPO).getFirst().isDefault());
    assertFalse(calls.contains("defaultSchemaRemoved"));
    try (RepositoryConnection c = repo.getConnection()) {
      // Deletes every boundSchema statement in any named graph through SPARQL rather than the
      // service. This is expected to raise defaultSchemaRemoved and to clear the listed default
      // flag.
      c.prepareUpdate("DELETE WHERE { GRAPH ?g { ?r <http://zenvatra.com/ontology/soml#boundSchema> ?id } }").execute();
    }
    assertTrue(calls.contains("defaultSchemaRemoved"));
    assertFalse(service.getAllEndpoints(REPO).getFirst().isDefault());
  }

  @Test
  void clearsAndShutdownAreRelayed() throws Exception {
    try (RepositoryConnection c = repo.getConnection()) {
      c.clear(GRAPH);
      c.clear();
    }
    // Clearing one context must record "clear <graph>", and clearing everything must record
    // "clearAll", in that order.
    assertEquals(List.of("clear " + GRAPH, "clearAll"), calls);
    plugin.unregisterForModelUpdates(recorder);
    calls.clear();
    try (RepositoryConnection c = repo.getConnection()) {
      c.clear();
    }
    // Once the recorder is unregistered, a clear records nothing.
    assertEquals(List.of(), calls);
    // The clear removed the schema, so it is imported again; setActive further down needs the
    // endpoint statement.
    service.importYamlSchema(REPO, "movies.yaml", MOVIES, null);
    assertActive(true);
    plugin.registerForModelUpdates(recorder);
    repo.shutDown();
    // Shutting the repository down is relayed exactly once, as "shutdown".
    assertEquals(List.of("shutdown"), calls);
    // Calling afterClear directly after shutdown must add nothing to calls.
    plugin.afterClear(0, null);
    assertEquals(List.of("shutdown"), calls);
    // Even after the shutdown, writing "false" to ACTIVE is expected to make the endpoint
    // inactive.
    setActive("false");
    assertActive(false);
  }
}
