// Stand-in for the database server's reader of schema generation settings from a repository.
package com.zenvatra.graphdb.graphql;

import static com.zenvatra.platform.owl2soml.SomlOntology.CLEAN_INVALID_INVERSE_OF;
import static com.zenvatra.platform.owl2soml.SomlOntology.DEFAULT_MAX_CARDINALITY;
import static com.zenvatra.platform.owl2soml.SomlOntology.FORCE_INTERFACE_TYPES;
import static com.zenvatra.platform.owl2soml.SomlOntology.INCLUDE_DEACTIVATED_SHAPES;
import static com.zenvatra.platform.owl2soml.SomlOntology.READ_RBAC_RULES;
import static com.zenvatra.platform.owl2soml.SomlOntology.READ_SHACL_PROPERTY_LABELS;
import static com.zenvatra.platform.owl2soml.SomlOntology.REMOVE_UNKNOWN_RANGES;
import static com.zenvatra.platform.owl2soml.SomlOntology.USE_UNIONS;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;

public class GdbDataAccessProxy {

    private final RepositoryConnection connection;
    private GenerationConfig config;

    public GdbDataAccessProxy(RepositoryConnection connection) {
        this.connection = connection;
    }

    /**
     * Reads the settings: statements whose predicates are the generation options, a default where
     * there is none.
     */
    public void loadConfigurations() {
        config = new GenerationConfig();
    }

    public GenerationConfig getConfig() {
        return config;
    }

    public void doClose() {
        connection.close();
    }

    public class GenerationConfig {
        private final Boolean useUnions = flag(USE_UNIONS, false);
        private final Boolean forceInterfaceTypes = flag(FORCE_INTERFACE_TYPES, false);
        private final Integer defaultMaxCardinality = read(DEFAULT_MAX_CARDINALITY).map(Integer::valueOf).orElse(null);
        private final Boolean readShaclPropertyLabels = flag(READ_SHACL_PROPERTY_LABELS, false);
        private final Boolean removeUnknownRanges = flag(REMOVE_UNKNOWN_RANGES, true);
        private final Boolean cleanInvalidInverseOf = flag(CLEAN_INVALID_INVERSE_OF, true);
        private final Boolean includeDeactivatedShapes = flag(INCLUDE_DEACTIVATED_SHAPES, false);
        private final Boolean readRbacRules = flag(READ_RBAC_RULES, false);

        public Boolean canUseUnions() {
            return useUnions;
        }

        public Boolean getForceInterfaceTypes() {
            return forceInterfaceTypes;
        }

        public Integer getDefaultMaxCardinality() {
            return defaultMaxCardinality;
        }

        public Boolean canReadShaclPropertyLabels() {
            return readShaclPropertyLabels;
        }

        public Boolean getRemoveUnknownRanges() {
            return removeUnknownRanges;
        }

        public Boolean canCleanInvalidInverseOf() {
            return cleanInvalidInverseOf;
        }

        public Boolean canIncludeDeactivatedShapes() {
            return includeDeactivatedShapes;
        }

        public Boolean getReadRbacRules() {
            return readRbacRules;
        }
    }

    private Boolean flag(IRI option, boolean defaultValue) {
        return read(option).map(Boolean::valueOf).orElse(defaultValue);
    }

    private Optional<String> read(IRI option) {
        return QueryResults.stream(connection.getStatements(null, option, null))
                .map(Statement::getObject)
                .map(value -> value.stringValue())
                .findFirst();
    }
}
