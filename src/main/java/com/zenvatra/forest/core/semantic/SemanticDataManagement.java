/*
 * Builds one RDF4J LocalRepositoryManager over the configured data directory the first time the
 * Spring context reports a refresh, and stores it as the current SemanticLocation. It then
 * publishes a PropertyChangedEvent keyed "semantic.locations.initialized" with a null value.
 * Callers reach repositories through getCurrentLocationOrThrow, which fails until that first
 * refresh has run. When the bean is destroyed, shutdown stops the manager.
 */
package com.zenvatra.forest.core.semantic;

import com.zenvatra.forest.core.util.PropertyChangedEvent;
import com.zenvatra.graphdb.Config;

import jakarta.annotation.PreDestroy;

import java.io.File;

import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Opens the location that holds the repositories once the context is up, and tells the
 * application so.
 */
@Component
public class SemanticDataManagement implements ApplicationListener<ContextRefreshedEvent> {

    private final ApplicationEventPublisher publisher;
    /**
     * Volatile so that a location set on the event thread is seen by other threads calling
     * getCurrentLocationOrThrow; it stays null until the first refresh.
     */
    private volatile SemanticLocation currentLocation;

    public SemanticDataManagement(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Only the first refresh builds a manager; later refresh events keep the existing location
        // and publish nothing again.
        if (currentLocation == null) {
            LocalRepositoryManager manager = new LocalRepositoryManager(new File(Config.getDataDirectory()));
            // The manager is initialised before it is stored and announced, so listeners of the
            // event below can already open repositories.
            manager.init();
            currentLocation = new SemanticLocation(manager);
            publisher.publishEvent(new PropertyChangedEvent("semantic.locations.initialized", null));
        }
    }

    public SemanticLocation getCurrentLocationOrThrow() {
        if (currentLocation == null) {
            throw new IllegalStateException("No location is initialized");
        }
        return currentLocation;
    }

    @PreDestroy
    public void shutdown() {
        if (currentLocation != null) {
            currentLocation.sesameManager().shutDown();
        }
    }
}
