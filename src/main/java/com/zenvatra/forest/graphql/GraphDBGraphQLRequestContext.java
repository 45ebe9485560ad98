/*
 * Keeps one request string per thread in a static ThreadLocal. A value stays on its thread until
 * it is replaced, and there is no call that removes it, so a reused thread sees the last value set
 * on it.
 */
package com.zenvatra.forest.graphql;

/**
 * Holds the GraphQL request text of the current thread.
 */
public final class GraphDBGraphQLRequestContext {

  private static final ThreadLocal<String> GRAPHQL_REQUEST = new ThreadLocal<>();

  private GraphDBGraphQLRequestContext() {}

  public static String getGraphqlRequest() {
    return GRAPHQL_REQUEST.get();
  }

  public static void setGraphqlRequest(String request) {
    GRAPHQL_REQUEST.set(request);
  }
}
