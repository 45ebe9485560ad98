// Stand-in for the database engine's repository type: the engine under a SHACL sail over a memory store.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.OwlimSchemaRepository;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.config.RepositoryFactory;
import org.eclipse.rdf4j.repository.config.RepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.AbstractRepositoryImplConfig;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.shacl.GraphDBShaclSail;

public class MonitorRepositoryFactory implements RepositoryFactory {

    public static final String REPOSITORY_TYPE = "zenvatra:MonitorRepository";

    @Override
    public String getRepositoryType() {
        return REPOSITORY_TYPE;
    }

    @Override
    public RepositoryImplConfig getConfig() {
        return new AbstractRepositoryImplConfig(REPOSITORY_TYPE);
    }

    @Override
    public Repository getRepository(RepositoryImplConfig config) {
        MemoryStore store = new MemoryStore();
        store.setPersist(true);
        OwlimSchemaRepository owlimSail = new OwlimSchemaRepository(store);
        return new MonitorRepository(new GraphDBShaclSail(owlimSail), owlimSail);
    }
}
