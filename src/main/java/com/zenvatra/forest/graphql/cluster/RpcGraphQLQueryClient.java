/*
 * Wraps one RpcNodeClient for GraphQL traffic: init and shutdown open and close its GraphQL
 * channel, and the address, status and log index calls pass straight through. evaluateGraphQL
 * sends a query and keeps two counters. queryCount is the number of queries whose results are
 * still open: it goes up on send and goes down exactly once, when the call throws or when the
 * wrapping QueryResults runs out or is closed. totalQueryCount only ever grows.
 */
package com.zenvatra.forest.graphql.cluster;

import com.zenvatra.graphdb.raft.grpc.Data;
import com.zenvatra.graphdb.raft.grpc.GraphQLQuery;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.grpc.TrackRecordData;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The load balancer's client of one cluster node: sends GraphQL queries to it and counts them.
 */
public class RpcGraphQLQueryClient {
	private final RpcNodeClient nodeClient;
	private final AtomicInteger queryCount = new AtomicInteger();
	/**
	 * A long, because it counts every query ever sent and is never lowered.
	 */
	private final AtomicLong totalQueryCount = new AtomicLong();

	public RpcGraphQLQueryClient(RpcNodeClient nodeClient) {
		this.nodeClient = nodeClient;
	}

	public void init() {
		nodeClient.openGraphQLChannel();
	}

	public void shutdown() {
		nodeClient.closeGraphQLChannel();
	}

	public String getAddress() {
		return nodeClient.getAddress();
	}

	public RpcNodeClient.Status fetchStatus() {
		return nodeClient.getStatus();
	}

	public long getLastLogIndex() {
		return nodeClient.getLastLogIndex();
	}

	public int getQueryCount() {
		return queryCount.get();
	}

	public long getTotalQueryCount() {
		return totalQueryCount.get();
	}

	/**
	 * The query counts as running until its results are used up, the call fails or the results are closed.
	 */
	public Iterator<Data> evaluateGraphQL(GraphQLQuery query) {
		// Both counters rise before the RPC, so a query counts as running even while the call is
		// still being made.
		queryCount.incrementAndGet();
		totalQueryCount.incrementAndGet();
		Iterator<Data> results;
		try {
			results = nodeClient.evaluateGraphQL(query);
		} catch (RuntimeException re) {
			// On failure no QueryResults exists to lower the count later, so it is lowered here;
			// totalQueryCount keeps the failed attempt.
			queryCount.decrementAndGet();
			throw re;
		}
		return new QueryResults(results);
	}

	public boolean abortQuery(TrackRecordData trackRecordData) {
		return nodeClient.abortGraphQLQuery(trackRecordData);
	}

	/**
	 * Counts its query down once, when its results are used up or closed.
	 */
	private class QueryResults extends AbstractIterator<Data> implements AutoCloseable {
		private final Iterator<Data> results;
		/**
		 * Makes close count down at most once, although computeNext calls close at the end and a
		 * caller may close again afterwards.
		 */
		private final AtomicBoolean running = new AtomicBoolean(true);

		QueryResults(Iterator<Data> results) {
			this.results = results;
		}

		@Override
		protected Data computeNext() {
			if (results.hasNext()) {
				return results.next();
			}
			// Running out of results lowers the count straight away, without waiting for an
			// explicit close.
			close();
			return endOfData();
		}

		@Override
		public void close() {
			if (running.compareAndSet(true, false)) {
				queryCount.decrementAndGet();
			}
		}
	}
}
