/*
 * Decides whether a GraphQL query is forwarded to another cluster node or run locally, and
 * forwards it over RPC when a node is chosen. The constructor builds one query client per node
 * client that the cluster group yields, and nodeAdded and nodeRemoved keep that queue in step with
 * membership; start and shutdown initialise and release the clients. evaluateQuery picks the
 * least-busy in-sync client and weighs its active queries against this node's count, which
 * incrementQueryCount and decrementQueryCount maintain. It returns null when the query should run
 * locally. When the repository connection is monitored, the forwarded query carries a track alias,
 * and the track record's aborter can cancel the query on the remote node.
 */
package com.zenvatra.forest.graphql.cluster;

import com.zenvatra.forest.graphql.GraphDBGraphQLRequestContext;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.NodeState;
import com.zenvatra.graphdb.raft.grpc.Data;
import com.zenvatra.graphdb.raft.grpc.GraphQLQuery;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.grpc.TrackRecordData;
import com.zenvatra.graphdb.raft.observe.RaftObserver;
import com.zenvatra.graphdb.replicationcluster.LocalConsistency;
import com.zenvatra.raft.evaluate.ClosableClusterQueryIterator;
import com.zenvatra.raft.evaluate.ClosableMonitoredClusterQueryIterator;
import com.zenvatra.trree.RepositoryMonitorTrackRecord;
import com.zenvatra.trree.RepositoryMonitorTrackRecordHelper;
import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;
import com.zenvatra.trree.monitorRepository.MonitorRepositoryConnection;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import jakarta.annotation.Nullable;

import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphQLLoadBalancer implements RaftObserver {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * A concurrent deque lets the membership callbacks add or remove clients while evaluateQuery
	 * is iterating.
	 */
	private final Queue<RpcGraphQLQueryClient> queryClients;
	/**
	 * Counts queries currently running on this node and is compared against a remote client's
	 * active count when choosing; leaderTotalQueryCnt only grows and appears only in debug output.
	 */
	private final AtomicInteger leaderQueryCount;
	private final AtomicLong leaderTotalQueryCnt;
	/**
	 * Gives the minimum log index a remote node must have reached, and is read only under
	 * LAST_COMMITTED consistency.
	 */
	private final Supplier<Long> lastValidTransactionSupplier;
	private final ClusterGroup clusterGroup;
	private final RepositoryManager repositoryManager;

	public GraphQLLoadBalancer(ClusterGroup clusterGroup, RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
		queryClients = new ConcurrentLinkedDeque<>();
		// The transaction log is fetched once, here; later calls go to that same log object.
		lastValidTransactionSupplier = clusterGroup.getTransactionLog()::getLastValidLog;

		for (RpcNodeClient nodeClient : clusterGroup) {
			queryClients.add(new RpcGraphQLQueryClient(nodeClient));
		}

		leaderQueryCount = new AtomicInteger(0);
		leaderTotalQueryCnt = new AtomicLong(0);
		this.clusterGroup = clusterGroup;
	}

	/**
	 * Clients built by the constructor are initialised only here, whereas nodeAdded initialises
	 * its client immediately.
	 */
	public void start() {
		for (RpcGraphQLQueryClient queryClient : queryClients) {
			queryClient.init();
		}
	}

	public void shutdown() {
		for (RpcGraphQLQueryClient queryClient : queryClients) {
			queryClient.shutdown();
		}
	}

	/**
	 * Each call needs a matching decrementQueryCount; otherwise this node looks busier than it is
	 * and more queries are sent to remote nodes.
	 */
	public void incrementQueryCount() {
		int count = leaderQueryCount.incrementAndGet();
		leaderTotalQueryCnt.incrementAndGet();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Evaluating query on leader node. Total queries running {}", count);
		}
	}

	public void decrementQueryCount() {
		int count = leaderQueryCount.decrementAndGet();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Finished evaluating query on leader node. Total queries running {}", count);
		}
	}

	/**
	 * Returns null when no remote node is chosen, so the caller evaluates locally; it also returns
	 * null on the unmonitored path when the remote node answers FAILED_PRECONDITION.
	 */
	public Iterator<Data> evaluateQuery(GraphQLQuery query, LocalConsistency consistency) {
		RpcGraphQLQueryClient executableClient = pickBalancingClient(consistency);
		if (executableClient == null) {
			return null;
		}
		logEvaluatingQueryMessage("graphql", executableClient);
		// The connection is needed only to detect monitoring. On the monitored path it stays open
		// until the iterator closes, the query is aborted or the remote call fails; otherwise it is
		// closed at once.
		RepositoryConnection connection = repositoryManager.getRepository(query.getRepository()).getConnection();
		// On the monitored path, a failing remote call closes the track record and the connection
		// and then rethrows any RuntimeException; only the unmonitored path turns
		// FAILED_PRECONDITION into null.
		if (connection instanceof MonitorRepositoryConnection) {
			TrackRecord currentTrackRecord = registerTrackRecord(executableClient, connection, query);
			Iterator<Data> results;
			try {
				results = executableClient.evaluateGraphQL(buildTrackedQuery(query, currentTrackRecord));
			} catch (RuntimeException re) {
				currentTrackRecord.recordHelper.closeTrackRecord(currentTrackRecord.currentRecord);
				connection.close();
				throw re;
			}
			return new GraphQLClosableMonitoredClusterQueryIterator<>(results, currentTrackRecord, connection);
		} else {
			connection.close();
			try {
				return new ClosableClusterQueryIterator(executableClient.evaluateGraphQL(query));
			} catch (StatusRuntimeException sre) {
				return onQueryException(executableClient, sre);
			}
		}
	}

	/**
	 * Copies the query through the protobuf builder and sets only the track alias, so the remote
	 * node can be asked to abort by that alias.
	 */
	private GraphQLQuery buildTrackedQuery(GraphQLQuery query, TrackRecord currentTrackRecord) {
		return GraphQLQuery.newBuilder(query)
				.setTrackAlias(currentTrackRecord.trackAlias)
				.build();
	}

	@Nullable
	private <E> E onQueryException(RpcGraphQLQueryClient executableClient, StatusRuntimeException sre) {
		// FAILED_PRECONDITION is logged and becomes null, so the caller falls back to local
		// evaluation; every other status is rethrown, and the generic E lets the null fit any
		// return type.
		if (sre.getStatus().getCode() == Status.Code.FAILED_PRECONDITION) {
			LOGGER.warn("Node {} was unable to execute query due to: {}",executableClient.getAddress(),sre.getStatus().getDescription());
			return null;
		} else {
			throw sre;
		}
	}

	/**
	 * Takes the monitored connection's current track record, marks it as GRAPHQL, and registers an
	 * aborter together with the request text from GraphDBGraphQLRequestContext.
	 */
	private TrackRecord registerTrackRecord(RpcGraphQLQueryClient stopQueryClient, RepositoryConnection repositoryCon, GraphQLQuery query) {
		RepositoryMonitorTrackRecordHelper trackRecordHelper = ((MonitorRepositoryConnection) repositoryCon).getSailConnectionImpl().getTrackRecordHelper();
		RepositoryMonitorTrackRecordImpl trackRecord = trackRecordHelper.getTrackRecord();
		trackRecord.setType(RepositoryMonitorTrackRecord.Type.GRAPHQL);
		String trackAlias = trackRecord.getTrackAlias();
		TrackRecordData trackRecordData = TrackRecordData.newBuilder()
				.setRepoId(query.getRepository())
				.setTrackAlias(trackAlias)
				.build();
		// The aborter asks the chosen node to stop the query by repository and alias; whatever the
		// outcome, finally closes the record and the connection, so an abort releases them even if
		// the iterator is never closed.
		RepositoryMonitorTrackRecordImpl.Aborter aborter = () -> {
			try {
				if (stopQueryClient.abortQuery(trackRecordData)) {
					LOGGER.info("Successfully canceled query {}", GraphDBGraphQLRequestContext.getGraphqlRequest());
				}
			} catch (RuntimeException re) {
				LOGGER.warn("Abort query failed with ", re);
			} finally {
				trackRecordHelper.closeTrackRecord(trackRecord);
				repositoryCon.close();
			}
		};
		trackRecordHelper.registerTrackRecordQuery(aborter);
		trackRecordHelper.registerTrackRecordSparqlString(GraphDBGraphQLRequestContext.getGraphqlRequest());
		return new TrackRecord(trackRecordHelper, trackRecord, trackAlias);
	}

	/**
	 * Among in-sync clients, picks the one with the fewest active queries, then keeps the query
	 * local if that client is busier than this node. Example: this node has 2 active, A has 3 and
	 * B has 1, so B is picked; 1 > 2 is false, so B is returned. With 0 active here, 1 > 0 holds
	 * and null is returned.
	 */
	@Nullable
	private RpcGraphQLQueryClient pickBalancingClient(LocalConsistency consistency) {
		RpcGraphQLQueryClient pickedClient = null;
		// -1 is the minimum index when consistency is not LAST_COMMITTED, so the log check passes
		// for any index of -1 or more.
		long lastLogIndex = -1;
		if (consistency == LocalConsistency.LAST_COMMITTED) {
			lastLogIndex = lastValidTransactionSupplier.get();
		}
		for (RpcGraphQLQueryClient newClient : queryClients) {
			if (shouldSwapClients(pickedClient, newClient, lastLogIndex)) {
				pickedClient = newClient;
			}
		}

		if (pickedClient != null) {
			int clientQueryCnt = pickedClient.getQueryCount();
			int leaderQueryCnt = leaderQueryCount.get();
			// Equal counts, for example 2 and 2, still forward the query to the remote client.
			boolean clientHasMoreActiveQueries = clientQueryCnt > leaderQueryCnt;
			if (clientHasMoreActiveQueries) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Going to handle query locally. remote(a={}, q={}, total={}), local(q={}, total={})",
							pickedClient.getAddress(),
							clientQueryCnt,
							pickedClient.getTotalQueryCount(),
							leaderQueryCnt,
							leaderTotalQueryCnt.get());
				}
				return null;
			}
		}

		if (pickedClient == null && LOGGER.isDebugEnabled()) {
			LOGGER.debug("Unable to pick client, handling locally");
		}

		return pickedClient;
	}

	private boolean shouldSwapClients(RpcGraphQLQueryClient currentClient, RpcGraphQLQueryClient newClient, long minLogIndex) {
		// The first client that is in sync and caught up is taken unconditionally; a later client
		// replaces it only if it is less used.
		return isClientUpdated(newClient, minLogIndex) && (currentClient == null || isClientLessUsed(currentClient, newClient));
	}

	private boolean isClientUpdated(RpcGraphQLQueryClient client, long minLogIndex) {
		return client.fetchStatus() == RpcNodeClient.Status.IN_SYNC && client.getLastLogIndex() >= minLogIndex;
	}

	/**
	 * A tie on active queries is broken by lifetime totals. For example, current (q=2, total=10)
	 * against new (q=2, total=7) swaps to the new client; equal totals keep the earlier client in
	 * queue order.
	 */
	private boolean isClientLessUsed(RpcGraphQLQueryClient currentClient, RpcGraphQLQueryClient newClient) {
		long currentQueryCnt = currentClient.getQueryCount();
		long newQueryCnt = newClient.getQueryCount();
		if (currentQueryCnt > newQueryCnt) return true;
		if (currentQueryCnt == newQueryCnt) {
			return currentClient.getTotalQueryCount() > newClient.getTotalQueryCount();
		} else {
			return false;
		}
	}

	/**
	 * Node-state, leader and term changes are ignored; only membership changes alter the client
	 * set.
	 */
	@Override
	public void update(NodeState state) {
	}

	@Override
	public void update(@Nullable String leaderRpcAddress, String leaderHttpAddress) {
	}

	@Override
	public void update(long term) {
	}

	@Override
	public void nodeAdded(String rpcAddress, String httpAddress) {
		// This node's own address is skipped, so no client forwards queries back to this node.
		if (!clusterGroup.getCurrentAddress().equals(rpcAddress)) {
			RpcNodeClient rpcNode = clusterGroup.getClusterRpcNode(rpcAddress);
			assert rpcNode != null : "Cluster group is not updated with the latest changes";
			RpcGraphQLQueryClient queryClient = new RpcGraphQLQueryClient(rpcNode);
			queryClient.init();
			queryClients.add(queryClient);
		}
	}

	@Override
	public void nodeRemoved(String rpcAddress, String httpAddress) {
		// Each matching client is shut down inside the predicate before it is removed from the
		// queue.
		queryClients.removeIf(client -> {
			if (Objects.equals(client.getAddress(), rpcAddress)) {
				client.shutdown();
				return true;
			} else {
				return false;
			}
		});
	}

	private static void logEvaluatingQueryMessage(String queryType, RpcGraphQLQueryClient client) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Evaluating {} query on node {}. (q={}, total={})", queryType, client.getAddress(), client.getQueryCount(), client.getTotalQueryCount());
		}
	}

	/**
	 * Closes the monitored iterator first and the repository connection in finally, so the
	 * connection is released even when super.close throws.
	 */
	private static class GraphQLClosableMonitoredClusterQueryIterator<T> extends ClosableMonitoredClusterQueryIterator<T> {
		private final RepositoryConnection connection;

		public GraphQLClosableMonitoredClusterQueryIterator(Iterator delegate, TrackRecord trackRecord, RepositoryConnection connection) {
			super(delegate, trackRecord.recordHelper, trackRecord.currentRecord);
			this.connection = connection;
		}

		@Override
		public void close() throws Exception {
			try {
				super.close();
			} finally {
				connection.close();
			}
		}
	}

	/**
	 * Carries the helper, record and alias from registerTrackRecord to the query builder, the
	 * failure path and the monitored iterator.
	 */
	private static class TrackRecord {
		final RepositoryMonitorTrackRecordHelper recordHelper;
		final RepositoryMonitorTrackRecordImpl currentRecord;
		final String trackAlias;

		private TrackRecord(RepositoryMonitorTrackRecordHelper trackRecordHelper, RepositoryMonitorTrackRecordImpl trackRecord, String trackAlias) {
			this.recordHelper = trackRecordHelper;
			this.currentRecord = trackRecord;
			this.trackAlias = trackAlias;
		}
	}
}
