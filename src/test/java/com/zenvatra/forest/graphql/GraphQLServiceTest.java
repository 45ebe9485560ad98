package com.zenvatra.forest.graphql;

import static com.zenvatra.forest.graphql.ServerStart.REPO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.forest.graphql.controller.responses.GraphQLEndpoint;
import com.zenvatra.forest.graphql.controller.responses.ImportResponse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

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
    context.close();
  }

  @Test
  void startImportsASchemaAndListsIt() throws Exception {
    ImportResponse response = service.importYamlSchema(REPO, "movies.yaml", MOVIES, null);
    assertEquals(ImportResponse.ImportStatus.SUCCESS, response.getStatus(), response.getStatusMessage());
    List<GraphQLEndpoint> endpoints = service.getAllEndpoints(REPO);
    assertEquals(1, endpoints.size());
    assertEquals("/soml/movies", endpoints.getFirst().getId());
    assertEquals(2, endpoints.getFirst().getObjectsCount());
    assertTrue(endpoints.getFirst().isActive());
    service.ensureEndpointIsActive(REPO, "movies");
  }
}
