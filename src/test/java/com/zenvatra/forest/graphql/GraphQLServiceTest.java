package com.zenvatra.forest.graphql;

import static com.zenvatra.forest.graphql.ServerStart.REPO;
import static com.zenvatra.graphdb.statistics.models.enums.EndpointCreationType.UPLOAD;
import static com.zenvatra.metamodel.storage.rdf4j.Constants.*;
import static java.util.stream.Collectors.toMap;
import static org.eclipse.rdf4j.model.util.Values.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.util.PropertyChangedEvent;
import com.zenvatra.forest.graphql.controller.requests.*;
import com.zenvatra.forest.graphql.controller.responses.*;
import com.zenvatra.forest.security.SecurityConfig;
import com.zenvatra.graphdb.graphql.GraphQLServiceManager;
import com.zenvatra.metamodel.storage.SomlNotFoundException;
import com.zenvatra.models.ValidatingException;
import com.zenvatra.platform.owl2soml.SomlOntology;
import com.zenvatra.soaas.common.exceptions.*;
import com.zenvatra.trree.monitorRepository.MonitorRepository;
import com.zenvatra.validator.data.ValidationJob.Task;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.zip.*;

import org.eclipse.rdf4j.model.*;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.sail.shacl.ShaclSail;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.server.ResponseStatusException;

class GraphQLServiceTest {

  static final String MOVIES = """
      id: movies
      label: Movies
      prefixes:
        voc: "http://example.com/voc#"
      objects:
        Movie:
          props:
            title: {min: 1}
            director: {range: Person}
        Person:
          props:
            name: {}
      config:
        enableTypeCount: true
      rbac:
        roles:
          Reader: {description: reads}
          Writer: {description: writes}
      """;
  static final String BAD = "id: bad\nobjects:\n  A:\n    props:\n      p: {range: Nope}\n";
  static final String ERR = "Object A, property p: unknown range Nope";
  static final String VOC = "http://example.com/voc#";

  @TempDir
  Path dataDir;
  AnnotationConfigApplicationContext context;
  GraphQLService service;

  @BeforeEach
  void start() {
    context = ServerStart.start(dataDir);
    service = context.getBean(GraphQLService.class);
  }

  @AfterEach
  void stop() {
    SecurityContextHolder.clearContext();
    context.close();
  }

  @Test
  void startImportsASchemaAndListsIt() throws Exception {
    ImportResponse response = service.importYamlSchema(REPO, "movies.yaml", MOVIES, null);
    assertEquals(ImportResponse.ImportStatus.SUCCESS, response.getStatus(), response.getStatusMessage());
    assertEquals(List.of("/soml/movies", List.of()), List.of(response.getId(), response.getMessages().getErrors()));
    List<GraphQLEndpoint> endpoints = service.getAllEndpoints(REPO);
    assertEquals(1, endpoints.size());
    assertEquals("/soml/movies", endpoints.getFirst().getId());
    assertEquals(2, endpoints.getFirst().getObjectsCount());
    assertTrue(endpoints.getFirst().isActive());
    service.ensureEndpointIsActive(REPO, "movies");
  }

  @Test
  void importYamlSchemaReportsFailures() throws Exception {
    ImportResponse r = imp("id: x\nobjects: [");
    assertEquals(ImportResponse.ImportStatus.FAIL, r.getStatus());
    assertTrue(r.getMessages().getErrors().getFirst().contains("<stream end>"));
    assertEquals(HttpStatus.BAD_REQUEST, assertThrows(ResponseStatusException.class, () -> imp("id: my movies")).getStatusCode());
    assertThrows(ResponseStatusException.class, () -> imp("id: a\u0001"));
    assertEquals(List.of(ERR), imp(BAD).getMessages().getErrors());
    assertEquals(List.of(ERR), report("bad").getMessages().getErrors());
    assertEquals(1, report("bad").getErrors());
  }

  @Test
  void createOrUpdateReplacesAndRegisterKeepsExisting() throws Exception {
    imp(MOVIES);
    assertEquals("/soml/movies", service.registerNewEndpoint(REPO, "movies", "L", null, UPLOAD));
    assertNull(report("movies").getLabel());
    assertEquals(0, service.createOrUpdateSchema(REPO, "id: movies\n", null, UPLOAD).getObjectsCount());
    assertEquals("/soml/new", service.registerNewEndpoint(REPO, "new", "L", "D", UPLOAD));
    GraphQLEndpointReport n = report("new");
    assertEquals(List.of(false, "L", "D", "upload"), List.of(n.isActive(), n.getLabel(), n.getDescription(), n.getEndpointCreationType()));
    assertEquals(List.of("/soml/movies", "/soml/new"), ids(service.getAllEndpoints(REPO)));
  }

  @Test
  void listsShowActiveOnesAndTheDefault() throws Exception {
    bind("/soml/movies");
    imp(MOVIES);
    imp(BAD);
    service.registerNewEndpoint(REPO, "off", null, null, UPLOAD);
    try (var c = repo().getConnection()) {
      // "off" loses its active flag
      c.remove((Resource) null, ACTIVE, literal(false), GRAPH);
    }
    assertEquals(List.of("/soml/movies"), ids(service.getActiveEndpoints(REPO)));
    for (List<? extends GraphQLEndpoint> l : List.of(service.getAllEndpoints(REPO), service.getAllEndpointsReport(REPO))) {
      assertEquals(Map.of("/soml/movies", true, "/soml/bad", false, "/soml/off", false),
          l.stream().collect(toMap(GraphQLEndpoint::getId, GraphQLEndpoint::isDefault)));
    }
  }

  @Test
  void confirmEndpointReportResetsMessages() throws Exception {
    imp(BAD);
    service.confirmEndpointReport(REPO, "bad");
    assertEquals(0, report("bad").getErrors());
    assertNull(report("bad").getMessages().getErrors());
    assertThrows(SomlNotFoundException.class, () -> report("no"));
    assertThrows(SomlNotFoundException.class, () -> service.confirmEndpointReport(REPO, "no"));
  }

  @Test
  void editEndpointChangesStateLabelsAndOptions() throws Exception {
    imp(MOVIES);
    assertFalse(edit("movies", r -> r.setActive(false)).isActive());
    assertTrue(edit("movies", r -> {
      r.setActive(true);
      r.setLabel("Films");
      r.setDescription("D");
    }).isActive());
    GraphQLEndpointReport e = edit("movies", r -> r.setLabel(" "));
    assertNull(e.getLabel());
    assertEquals("D", e.getDescription());
    EndpointOptions o = new EndpointOptions();
    o.setQueryPrefix("q");
    o.setLangFetch("de");
    edit("movies", r -> r.setOptions(o));
    EndpointOptions shown = report("movies").getOptions();
    assertEquals(List.of("q", "de"), List.of(shown.getQueryPrefix(), shown.getLangFetch()));
    assertEquals("q", opts("movies").get("queryPrefix").getValue());
    imp(BAD);
    assertEquals(HttpStatus.CONFLICT, assertThrows(ResponseStatusException.class, () -> edit("bad", r -> r.setActive(true))).getStatusCode());
  }

  @Test
  void editEndpointRenamesAndSetsTheDefault() throws Exception {
    imp(MOVIES);
    imp("id: b\n");
    assertTrue(edit("movies", r -> r.setDefault(true)).isDefault());
    edit("b", r -> r.setDefault(false));
    GraphQLEndpointReport e = edit("movies", r -> r.setId("my films"));
    assertEquals(List.of("/soml/my_films", true), List.of(e.getId(), e.isDefault()));
    assertEquals(List.of("/soml/b", "/soml/my_films"), ids(service.getAllEndpoints(REPO)));
    edit("my_films", r -> r.setDefault(false));
    assertNull(def());
    edit("b", r -> {
      r.setId("b 2");
      r.setDefault(true);
    });
    assertEquals("/soml/b_2", def());
  }

  @Test
  void endpointOptionsReadConfigLangAndRoles() throws Exception {
    imp("id: a\nconfig:\n  enableTypeCount: true\n  defaultRole: W\n  lang: {fetch: de}\nrbac:\n  roles:\n    R: {}\n");
    imp("id: b\n");
    Map<String, ConfigOption> a = opts("a"), b = opts("b");
    assertEquals(List.of(true, "de", "W", List.of("W", "R")), List.of(a.get("enableTypeCount").getValue(),
        a.get("langFetch").getValue(), a.get("defaultRole").getValue(), a.get("defaultRole").getValues()));
    assertEquals(List.of(false, "en", "Default", List.of("Default")), List.of(b.get("enableTypeCount").getValue(),
        b.get("langImplicit").getValue(), b.get("defaultRole").getValue(), b.get("defaultRole").getValues()));
  }

  @Test
  void generationOptionsReadTheRepository() {
    assertEquals(Arrays.asList("stringOrLangString", false, false, null, false, true, true, false, false), gen());
    IRI s = iri("urn:s");
    add(s, SomlOntology.USE_UNIONS, literal(true));
    add(s, SomlOntology.DEFAULT_MAX_CARDINALITY, literal(1));
    add(s, SomlOntology.REMOVE_UNKNOWN_RANGES, literal(false));
    assertEquals(Arrays.asList("stringOrLangString", true, false, 1, false, false, true, false, false), gen());
  }

  @Test
  void exportsGiveTheStoredYaml() throws Exception {
    imp(MOVIES);
    imp("id: b\n");
    Map<String, String> zip = new HashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(service.exportAllSchemasAsZip(REPO)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        zip.put(e.getName(), new String(in.readAllBytes()));
      }
    }
    assertEquals(Map.of("movies.yaml", MOVIES, "b.yaml", "id: b\n"), zip);
    assertEquals(MOVIES, new String(service.exportSchemaAsYaml(REPO, "movies")));
  }

  @Test
  void deleteSchemaClearsItsDefault() throws Exception {
    imp(MOVIES);
    imp("id: b\n");
    m().setDefaultSchema(REPO, "movies");
    service.deleteSchema(REPO, "no");
    service.deleteSchema(REPO, "b");
    assertEquals("/soml/movies", def());
    assertEquals(List.of("/soml/movies"), ids(service.getAllEndpoints(REPO)));
    service.deleteSchema(REPO, "movies");
    assertEquals(List.of(), service.getAllEndpoints(REPO));
    assertFalse(m().isEndpointActive(REPO, "/soml/movies"));
    assertNull(def());
  }

  @Test
  void validateGraphQLSchemaStoresNothing() throws Exception {
    GraphQLEndpointReport r = service.validateGraphQLSchema(BAD);
    assertEquals(List.of("/soml/bad", List.of(ERR)), List.of(r.getId(), r.getMessages().getErrors()));
    assertThrows(ValidatingException.class, () -> service.validateGraphQLSchema("id: x\nobjects:\n  A-B:\n    props: {p: {}}\n"));
    assertEquals(List.of(), service.getAllEndpoints(REPO));
  }

  @Test
  void validateSchemaChecksTheData() throws Exception {
    imp(MOVIES);
    add(iri(VOC, "m1"), RDF.TYPE, iri(VOC, "Movie"));
    add(iri(VOC, "m2"), RDF.TYPE, iri(VOC, "Movie"));
    add(iri(VOC, "m2"), iri(VOC, "title"), literal("T"));
    assertEquals(List.of(new Task("Movie", "title", VOC + "m1", true)), tasks(Set.of("cardinality"), "movies", "failed"));
    assertEquals(2, tasks(null, "movies", null).size());
    String e = assertThrows(BadRequestException.class, () -> tasks(Set.of("x"), "movies", null)).getMessage();
    assertTrue(e.contains("'x'") && e.endsWith("are: cardinality"));
    assertThrows(ResourceNotFoundException.class, () -> tasks(null, "no", null));
  }

  @Test
  void ensureEndpointIsActive() throws Exception {
    imp(MOVIES);
    assertThrows(ResourceNotFoundException.class, () -> service.ensureEndpointIsActive(REPO, ""));
    edit("movies", r -> r.setDefault(true));
    service.ensureEndpointIsActive(REPO, "");
    edit("movies", r -> r.setActive(false));
    for (String id : List.of("movies", "")) {
      assertEquals(HttpStatus.BAD_REQUEST,
          assertThrows(ResponseStatusException.class, () -> service.ensureEndpointIsActive(REPO, id)).getStatusCode());
    }
  }

  @Test
  void storeErrorsAppendsToTheEndpoint() throws Exception {
    imp(BAD);
    service.storeErrors("/soml/bad", REPO, List.of("e2"));
    assertEquals(2, report("bad").getErrors());
    assertEquals(List.of(ERR, "e2"), report("bad").getMessages().getErrors());
  }

  @Test
  void shaclGraphsOfTheRepository() {
    Set<IRI> graphs = Set.of(iri("urn:shapes"));
    ((ShaclSail) repo().getSail()).setShapesGraphs(graphs);
    assertEquals(graphs, service.getShaclGraphsForRepository(REPO));
  }

  @Test
  void queryStatisticsMoveCounters() {
    service.incrementSuccessfulQueryStatistics(REPO, false);
    service.incrementFailedQueryStatistics(REPO, true);
    service.incrementFailedQueryStatistics(REPO, true);
    var g = repo().getOwlimSail().getStatistics().getRepositoryStatistics().getOperations().getGraphQL();
    assertEquals(List.of(1L, 0L, 0L, 2L), List.of(g.getSuccessfulReads(), g.getSuccessfulWrites(), g.getFailedReads(), g.getFailedWrites()));
  }

  @Test
  void eventsReachTheManager() {
    publish("security.enabled", "true");
    assertFalse(passes(m(), "ROLE_USER"));
    assertTrue(passes(m(), "ROLE_ADMIN"));
    publish("security.enabled", "false");
    assertTrue(passes(m(), "ROLE_USER"));
    publish("cluster.created", null);
    assertTrue(m().isClusterMode());
    publish("cluster.deleted", null);
    assertFalse(m().isClusterMode());
    assertNull(def());
    bind("/soml/x");
    assertNull(def());
    publish("repository.id.deleted", REPO);
    assertEquals("/soml/x", def());
  }

  @Test
  void nothingIsBuiltBeforeInit() {
    GraphQLService s = new GraphQLService(context.getBean(SemanticDataManagement.class), context.getBean(SecurityConfig.class));
    for (String key : List.of("security.enabled", "cluster.created", "repository.id.deleted", "semantic.locations.initialized")) {
      s.onApplicationEvent(new PropertyChangedEvent(key, "true"));
    }
    assertFalse(s.getServiceManager().isClusterMode());
    assertTrue(passes(s.getServiceManager(), "ROLE_USER"));
  }

  @Test
  void maintenanceRebuildsTheManager() throws Exception {
    GraphQLServiceManager old = m();
    assertNull(def());
    service.lockForMaintenance();
    bind("/soml/x");
    assertEquals(Optional.of("/soml/x"), old.getDefaultSchemaId(REPO));
    CompletableFuture<GraphQLServiceManager> next = CompletableFuture.supplyAsync(service::getServiceManager);
    Thread.sleep(300);
    assertFalse(next.isDone());
    service.unlockAfterMaintenance();
    assertNotSame(old, next.get(5, TimeUnit.SECONDS));
  }

  ImportResponse imp(String yaml) {
    return service.importYamlSchema(REPO, "f.yaml", yaml, null);
  }

  GraphQLEndpointReport report(String id) throws Exception {
    return service.getEndpointReport(REPO, id);
  }

  GraphQLEndpointReport edit(String id, Consumer<UpdateEndpointRequest> change) throws Exception {
    UpdateEndpointRequest request = new UpdateEndpointRequest();
    change.accept(request);
    return service.editEndpoint(REPO, id, request);
  }

  Map<String, ConfigOption> opts(String id) throws Exception {
    return service.getEndpointOptions(REPO, id).stream().collect(toMap(ConfigOption::getKey, o -> o));
  }

  List<Object> gen() {
    return service.getSchemaGenerationOptions(REPO).stream().map(ConfigOption::getValue).toList();
  }

  List<Task> tasks(Set<String> steps, String id, String fetch) throws Exception {
    return service.validateSchema(REPO, steps, id, fetch, null, null, null, null, null).getTasks();
  }

  List<String> ids(List<? extends GraphQLEndpoint> endpoints) {
    return endpoints.stream().map(GraphQLEndpoint::getId).toList();
  }

  GraphQLServiceManager m() {
    return service.getServiceManager();
  }

  String def() {
    return m().getDefaultSchemaId(REPO).orElse(null);
  }

  boolean passes(GraphQLServiceManager manager, String role) {
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("u", "p", role));
    return manager.passesRbac();
  }

  void publish(String key, String value) {
    context.publishEvent(new PropertyChangedEvent(key, value));
  }

  MonitorRepository repo() {
    return (MonitorRepository) context.getBean(SemanticDataManagement.class).getCurrentLocationOrThrow().sesameManager().getRepository(REPO);
  }

  void bind(String somlId) {
    add(REPOSITORY, BOUND_SCHEMA, literal(somlId));
  }

  void add(Resource s, IRI p, Value o) {
    try (var c = repo().getConnection()) {
      c.add(s, p, o, GRAPH);
    }
  }
}
