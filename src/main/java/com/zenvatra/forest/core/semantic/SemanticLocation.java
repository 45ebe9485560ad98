/*
 * Wraps one RDF4J RepositoryManager. sesameManager hands out the manager itself, while
 * getRepository wraps whatever the manager returns for an id in a new SemanticRepository on every
 * call.
 */
package com.zenvatra.forest.core.semantic;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;

import org.eclipse.rdf4j.repository.manager.RepositoryManager;

/**
 * A location: the repository manager of a data folder.
 */
public class SemanticLocation {

    private final RepositoryManager manager;

    public SemanticLocation(RepositoryManager manager) {
        this.manager = manager;
    }

    public RepositoryManager sesameManager() {
        return manager;
    }

    public SemanticRepository getRepository(String repositoryId) {
        return new SemanticRepository(manager.getRepository(repositoryId));
    }
}
