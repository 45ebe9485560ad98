// Stand-in for the database engine's per-repository statistics.
package com.zenvatra.graphdb.statistics;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.statistics.models.GraphQL;

public class StatisticsListener {

    private final RepositoryStatistics repositoryStatistics = new RepositoryStatistics();

    public boolean areStatisticsEnabled() {
        return Boolean.parseBoolean(Config.getProperty("statistics.enabled", "true"));
    }

    public RepositoryStatistics getRepositoryStatistics() {
        return repositoryStatistics;
    }

    public static class RepositoryStatistics {
        private final Operations operations = new Operations();

        public Operations getOperations() {
            return operations;
        }
    }

    public static class Operations {
        private final GraphQL graphQL = new GraphQL();

        public GraphQL getGraphQL() {
            return graphQL;
        }
    }
}
