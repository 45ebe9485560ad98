/*
 * Holds the RDF4J Repository it was built with and returns it unchanged; nothing here checks it
 * for null.
 */
package com.zenvatra.forest.core.semantic.repository;

import org.eclipse.rdf4j.repository.Repository;

public class SemanticRepository {

    private final Repository repository;

    public SemanticRepository(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
