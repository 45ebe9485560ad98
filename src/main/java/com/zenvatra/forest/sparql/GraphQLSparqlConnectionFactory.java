/*
 * Opens connections by repository id. Each repository is looked up once through the supplied
 * manager and cached in a concurrent map. reset empties the cache, so the next lookup asks the
 * supplier again, which matters when the supplier starts returning a different manager.
 */
package com.zenvatra.forest.sparql;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;

/**
 * Hands out connections to the repositories of the current location.
 */
public class GraphQLSparqlConnectionFactory {

    private final Supplier<RepositoryManager> managerSupplier;
    private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

    public GraphQLSparqlConnectionFactory(Supplier<RepositoryManager> managerSupplier) {
        this.managerSupplier = managerSupplier;
    }

    public RepositoryConnection getConnection(String repositoryId) {
        // computeIfAbsent records nothing when the lookup returns null. An unknown id is therefore
        // asked of the manager again on every call, and then fails below.
        Repository repository = repositories.computeIfAbsent(repositoryId, id -> managerSupplier.get().getRepository(id));
        if (repository == null) {
            throw new RepositoryException("Unknown repository: " + repositoryId);
        }
        return repository.getConnection();
    }

    /**
     * Forgets the repositories it holds, so the next connection is asked of the manager anew.
     */
    public void reset() {
        repositories.clear();
    }
}
