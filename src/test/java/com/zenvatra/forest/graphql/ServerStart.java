/*
 * Boots the program the way the server does, for tests. It sets the data directory as a system
 * property, then builds the Spring context, then registers a repository in the repository manager
 * that the context provides. The property is set first so that it is already in place while the
 * context creates its beans. It stays set for the rest of the JVM. The caller owns the returned
 * context and must close it.
 */
package com.zenvatra.forest.graphql;

import com.zenvatra.graphdb.Config;
import com.zenvatra.trree.monitorRepository.MonitorRepositoryFactory;

import java.nio.file.Path;

import org.eclipse.rdf4j.repository.config.AbstractRepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the program as the server does: a Spring context over com.zenvatra.forest on a data folder
 * that holds one repository of the engine stand-in.
 */
final class ServerStart {

  /**
   * Id under which start registers the repository; callers use it to address that repository in
   * the returned context.
   */
  static final String REPO = "repo";

  private ServerStart() {}

  static AnnotationConfigApplicationContext start(Path dataDir) {
    System.setProperty(Config.DATA_DIRECTORY, dataDir.toString());
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.zenvatra.forest");
    RepositoryManager manager = context.getBean(com.zenvatra.forest.core.semantic.SemanticDataManagement.class)
        .getCurrentLocationOrThrow().sesameManager();
    // This has to come after the context is built, because the manager is taken from one of the
    // context's beans.
    manager.addRepositoryConfig(new RepositoryConfig(REPO, new AbstractRepositoryImplConfig(MonitorRepositoryFactory.REPOSITORY_TYPE)));
    return context;
  }
}
