// Stand-in for the database server's access to a repository's data for schema generation.
package com.zenvatra.graphdb.graphql;

import com.zenvatra.forest.sparql.GraphQLSparqlConnectionFactory;

import org.eclipse.rdf4j.repository.RepositoryConnection;

public class RdfToSomlConversionManager {

    private final GraphQLSparqlConnectionFactory connections;

    public RdfToSomlConversionManager(GraphQLSparqlConnectionFactory connections) {
        this.connections = connections;
    }

    public RepositoryConnection configureDataAccess(String repositoryId) {
        return connections.getConnection(repositoryId);
    }
}
