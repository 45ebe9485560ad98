// Stand-in for the SOML library's OWL-to-SOML generation settings vocabulary.
package com.zenvatra.platform.owl2soml;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;

public final class SomlOntology {
    public static final String NAMESPACE = "http://zenvatra.com/ontology/owl2soml#";
    public static final IRI USE_UNIONS = Values.iri(NAMESPACE, "useUnions");
    public static final IRI FORCE_INTERFACE_TYPES = Values.iri(NAMESPACE, "forceInterfaceTypes");
    public static final IRI DEFAULT_MAX_CARDINALITY = Values.iri(NAMESPACE, "defaultMaxCardinality");
    public static final IRI READ_SHACL_PROPERTY_LABELS = Values.iri(NAMESPACE, "readShaclPropertyLabels");
    public static final IRI REMOVE_UNKNOWN_RANGES = Values.iri(NAMESPACE, "removeUnknownRanges");
    public static final IRI CLEAN_INVALID_INVERSE_OF = Values.iri(NAMESPACE, "cleanInvalidInverseOf");
    public static final IRI INCLUDE_DEACTIVATED_SHAPES = Values.iri(NAMESPACE, "includeDeactivatedShapes");
    public static final IRI READ_RBAC_RULES = Values.iri(NAMESPACE, "readRbacRules");

    private SomlOntology() {
    }
}
