// Stand-in for the database server as host: starts the program, imports schemas and sends a query to a cluster.
package com.zenvatra.graphdb.example;

import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.graphql.GraphQLService;
import com.zenvatra.forest.graphql.cluster.GraphQLLoadBalancer;
import com.zenvatra.forest.graphql.controller.responses.GraphQLEndpoint;
import com.zenvatra.forest.graphql.controller.responses.ImportResponse;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.Data;
import com.zenvatra.graphdb.raft.grpc.GraphQLQuery;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.replicationcluster.LocalConsistency;
import com.zenvatra.trree.monitorRepository.MonitorRepositoryFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.eclipse.rdf4j.repository.config.AbstractRepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Arguments: data folder, repository id, schema files.
 */
public class GraphQLExample {

    public static void main(String[] args) throws Exception {
        System.setProperty(Config.DATA_DIRECTORY, args[0]);
        String repository = args[1];
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.zenvatra.forest")) {
            RepositoryManager manager = context.getBean(SemanticDataManagement.class).getCurrentLocationOrThrow().sesameManager();
            if (!manager.hasRepositoryConfig(repository)) {
                manager.addRepositoryConfig(new RepositoryConfig(repository,
                        new AbstractRepositoryImplConfig(MonitorRepositoryFactory.REPOSITORY_TYPE)));
            }
            GraphQLService service = context.getBean(GraphQLService.class);
            for (int i = 2; i < args.length; i++) {
                Path file = Path.of(args[i]);
                ImportResponse response = service.importYamlSchema(repository, file.getFileName().toString(),
                        Files.readString(file), null);
                System.out.printf("%s: %s %s%n  warnings: %s%n  errors: %s%n", file, response.getStatus(),
                        response.getStatusMessage(), response.getMessages().getWarnings(),
                        response.getMessages().getErrors());
            }
            for (GraphQLEndpoint endpoint : service.getAllEndpoints(repository)) {
                System.out.printf("endpoint %s active=%s default=%s warnings=%d errors=%d%n", endpoint.getId(),
                        endpoint.isActive(), endpoint.isDefault(), endpoint.getWarnings(), endpoint.getErrors());
            }

            ClusterGroup cluster = new ClusterGroup("localhost:7300");
            cluster.addNode(new RpcNodeClient("localhost:7301"));
            cluster.addNode(new RpcNodeClient("localhost:7302"));
            GraphQLLoadBalancer loadBalancer = new GraphQLLoadBalancer(cluster, manager);
            loadBalancer.start();
            GraphQLQuery query = GraphQLQuery.newBuilder().setRepository(repository).setQuery("{ movie { title } }").build();
            Iterator<Data> results = loadBalancer.evaluateQuery(query, LocalConsistency.LAST_COMMITTED);
            if (results == null) {
                System.out.println("query runs locally");
            } else {
                System.out.println("query ran on node " + results.next().node());
                ((AutoCloseable) results).close();
            }
            loadBalancer.shutdown();
        }
    }
}
