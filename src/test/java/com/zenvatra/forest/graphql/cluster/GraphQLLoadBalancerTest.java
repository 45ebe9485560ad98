/*
 * Exercises GraphQLLoadBalancer against three in-process node clients, a, b and c, and a local
 * manager holding one monitored repository and one in-memory repository. Each test sets node
 * status, log indices and the balancer's local query count, then checks which node evaluateQuery
 * picks, when it answers null instead, and what the monitored repository's track records show.
 * setUp adds the nodes to the group before the balancer starts; nodes added later are announced to
 * it with nodeAdded. tearDown shuts the balancer down before the manager.
 */
package com.zenvatra.forest.graphql.cluster;

import static com.zenvatra.graphdb.raft.grpc.RpcNodeClient.Status.IN_SYNC;
import static com.zenvatra.graphdb.raft.grpc.RpcNodeClient.Status.OUT_OF_SYNC;
import static com.zenvatra.graphdb.replicationcluster.LocalConsistency.LAST_COMMITTED;
import static com.zenvatra.graphdb.replicationcluster.LocalConsistency.NONE;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.forest.graphql.GraphDBGraphQLRequestContext;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.Data;
import com.zenvatra.graphdb.raft.grpc.GraphQLQuery;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.replicationcluster.LocalConsistency;
import com.zenvatra.trree.RepositoryMonitorTrackRecord;
import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;
import com.zenvatra.trree.monitorRepository.MonitorRepository;
import com.zenvatra.trree.monitorRepository.MonitorRepositoryFactory;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.File;
import java.util.Iterator;

import org.eclipse.rdf4j.repository.config.AbstractRepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.sail.memory.config.MemoryStoreConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphQLLoadBalancerTest {
	private static final String MONITORED = "monitored";
	private static final String PLAIN = "plain";

	@TempDir
	File dir;
	private LocalRepositoryManager manager;
	/**
	 * The group's own id, self, is never added as a node, and managesTheChannelsAndClientsOfNodes
	 * relies on that.
	 */
	private final ClusterGroup group = new ClusterGroup("self");
	/**
	 * The clients are added in this order, and on a full tie the balancer prefers the earlier
	 * node, which is why a fresh group sends its first query to a.
	 */
	private final RpcNodeClient a = new RpcNodeClient("a");
	private final RpcNodeClient b = new RpcNodeClient("b");
	private final RpcNodeClient c = new RpcNodeClient("c");
	private GraphQLLoadBalancer balancer;

	@BeforeEach
	void setUp() {
		manager = new LocalRepositoryManager(dir);
		manager.init();
		manager.addRepositoryConfig(new RepositoryConfig(MONITORED, new AbstractRepositoryImplConfig(MonitorRepositoryFactory.REPOSITORY_TYPE)));
		manager.addRepositoryConfig(new RepositoryConfig(PLAIN, new SailRepositoryConfig(new MemoryStoreConfig())));
		group.addNode(a);
		group.addNode(b);
		group.addNode(c);
		balancer = new GraphQLLoadBalancer(group, manager);
		balancer.start();
	}

	@AfterEach
	void tearDown() {
		balancer.shutdown();
		manager.shutDown();
	}

	/**
	 * Sends a fixed query to one repository; a null result means no remote node was chosen.
	 */
	private Iterator<Data> run(String repository, LocalConsistency consistency) {
		return balancer.evaluateQuery(GraphQLQuery.newBuilder().setRepository(repository).setQuery("{ q }").build(), consistency);
	}

	/** Uses the results up and answers the node that ran the query. */
	private static String drain(Iterator<Data> results) {
		// Reads exactly one result and checks that none follows, so the node's query counts as
		// finished before the next one is sent.
		String node = results.next().node();
		assertFalse(results.hasNext());
		return node;
	}

	@Test
	void evaluatesOnANodeOrAnswersNull() {
		Iterator<Data> results = run(PLAIN, NONE);
		assertEquals(new Data("a", "{ q }"), results.next());
		assertFalse(results.hasNext());
		// With no node in sync there is no remote candidate at all.
		group.forEach(node -> node.setStatus(OUT_OF_SYNC));
		assertNull(run(PLAIN, NONE));
	}

	@Test
	void choosesByRunningThenTotalQueriesAndConsistency() throws Exception {
		// open is never read to its end, so a keeps one running query for the rest of this test.
		Iterator<Data> open = run(PLAIN, NONE);
		assertEquals("a", open.next().node());
		// a runs one, b and c none: a full tie keeps the earlier node
		assertEquals("b", drain(run(PLAIN, NONE)));
		// b and c run none, c has fewer in total
		assertEquals("c", drain(run(PLAIN, NONE)));
		// After c's query, b and c both run none and each has one in total, so b wins as the
		// earlier node.
		assertEquals("b", drain(run(PLAIN, NONE)));

		b.setStatus(OUT_OF_SYNC);
		c.setStatus(OUT_OF_SYNC);
		// With only a in sync, a remote node is taken only if it runs no more queries than the
		// local node; here a's 1 against the local 0 gives null.
		assertNull(run(PLAIN, NONE), "a runs 1, local 0");
		balancer.incrementQueryCount();
		// This iterator is left open, so a now runs 2, which the next assertion counts on.
		assertEquals("a", run(PLAIN, NONE).next().node(), "a runs 1, local 1");
		balancer.decrementQueryCount();
		assertNull(run(PLAIN, NONE), "a runs 2, local 0");

		b.setStatus(IN_SYNC);
		b.setLastLogIndex(4);
		group.getTransactionLog().setLastValidLog(5);
		// LAST_COMMITTED accepts a node only once its last log index reaches the group's last
		// valid log, 4 against 5 here. a is still over the local count, so nothing qualifies.
		assertNull(run(PLAIN, LAST_COMMITTED));
		assertEquals("b", drain(run(PLAIN, NONE)));
		b.setLastLogIndex(5);
		// At index 5, b now meets LAST_COMMITTED.
		assertEquals("b", drain(run(PLAIN, LAST_COMMITTED)));

		// b holds one unfinished query; a query on c that is closed after its first result frees c
		assertEquals("b", run(PLAIN, NONE).next().node());
		c.setStatus(IN_SYNC);
		Iterator<Data> closed = run(PLAIN, NONE);
		// c runs none against b's 1 and a's 2, so c is chosen.
		assertEquals("c", closed.next().node());
		((AutoCloseable) closed).close();
		assertEquals("c", drain(run(PLAIN, NONE)));
	}

	@Test
	void tracksTheQueryOnTheMonitoredRepository() throws Exception {
		MonitorRepository repository = (MonitorRepository) manager.getRepository(MONITORED);
		// The record created for the next call is expected to carry this request text as its query
		// string.
		GraphDBGraphQLRequestContext.setGraphqlRequest("{ q }");
		Iterator<Data> results = run(MONITORED, NONE);
		RepositoryMonitorTrackRecordImpl record = repository.getTrackRecords().iterator().next();
		assertEquals(RepositoryMonitorTrackRecord.Type.GRAPHQL, record.getType());
		assertEquals("{ q }", record.getQueryString());
		// The alias sent along with the query matches the record's alias, which ties a later abort
		// or close to the running remote query.
		GraphQLQuery sent = a.getReceivedQueries().getFirst();
		assertEquals(record.getTrackAlias(), sent.getTrackAlias());
		assertEquals(MONITORED, sent.getRepository());
		((AutoCloseable) results).close();
		// Closing the results early removes the record.
		assertTrue(repository.getTrackRecords().isEmpty());

		// a's query is closed, so a and b both run none; b wins on fewer total queries, and its
		// results are left open.
		run(MONITORED, NONE);
		String alias = repository.getTrackRecords().iterator().next().getTrackAlias();
		assertTrue(b.isRunning(alias));
		// Aborting through the repository also stops the query on b.
		assertTrue(repository.abortQuery(alias));
		assertFalse(b.isRunning(alias));
		assertTrue(repository.getTrackRecords().isEmpty());

		// a failed remote call leaves no record running
		group.forEach(RpcNodeClient::closeGraphQLChannel);
		assertThrows(StatusRuntimeException.class, () -> run(MONITORED, NONE));
		assertTrue(repository.getTrackRecords().isEmpty());
	}

	@Test
	void turnsOnlyFailedPreconditionIntoNullOnThePlainRepository() {
		RpcNodeClient d = new RpcNodeClient("d") {
			// falls out of sync right after it reports its status
			@Override
			public Status getStatus() {
				Status status = super.getStatus();
				setStatus(OUT_OF_SYNC);
				return status;
			}
		};
		group.forEach(node -> node.setStatus(OUT_OF_SYNC));
		group.addNode(d);
		balancer.nodeAdded("d", "http://d");
		// d still reports in sync when it is chosen, so the query reaches it, but it falls out of
		// sync at once and the call answers null instead of throwing.
		assertNull(run(PLAIN, NONE));
		assertEquals(1, d.getReceivedQueries().size());

		d.setStatus(IN_SYNC);
		d.closeGraphQLChannel();
		StatusRuntimeException sre = assertThrows(StatusRuntimeException.class, () -> run(PLAIN, NONE));
		// A closed channel fails with UNAVAILABLE, and that error reaches the caller unchanged.
		assertEquals(Status.Code.UNAVAILABLE, sre.getStatus().getCode());
	}

	@Test
	void managesTheChannelsAndClientsOfNodes() {
		// start opened a channel for every node already in the group.
		group.forEach(node -> assertTrue(node.isGraphQLChannelOpen()));
		RpcNodeClient d = new RpcNodeClient("d");
		group.addNode(d);
		balancer.nodeAdded("d", "http://d");
		assertTrue(d.isGraphQLChannelOpen());
		// the group has no node "self": a client made for it would fail
		balancer.nodeAdded("self", "http://self");

		group.removeNode("a");
		balancer.nodeRemoved("a", "http://a");
		assertFalse(a.isGraphQLChannelOpen());
		// Reopening a's channel does not bring a back, because the balancer no longer routes to
		// it.
		a.openGraphQLChannel();
		assertEquals("b", drain(run(PLAIN, NONE)));
		assertTrue(a.getReceivedQueries().isEmpty());

		// shutdown closes every remaining channel, d's included. tearDown calls it a second time,
		// so a repeated call must not fail.
		balancer.shutdown();
		group.forEach(node -> assertFalse(node.isGraphQLChannelOpen()));
	}
}
