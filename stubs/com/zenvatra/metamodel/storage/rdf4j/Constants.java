// Stand-in for the SOML library's vocabulary of schemas stored in a repository.
package com.zenvatra.metamodel.storage.rdf4j;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;

public final class Constants {

    public static final String NAMESPACE = "http://zenvatra.com/ontology/soml#";
    public static final IRI GRAPH = Values.iri(NAMESPACE, "schemas");
    public static final IRI CONTENT = Values.iri(NAMESPACE, "content");
    public static final IRI SCHEMA_ID = Values.iri(NAMESPACE, "schemaId");
    public static final IRI ACTIVE = Values.iri(NAMESPACE, "active");
    public static final IRI BOUND_SCHEMA = Values.iri(NAMESPACE, "boundSchema");
    public static final IRI METADATA = Values.iri(NAMESPACE, "metadata");
    public static final IRI REPOSITORY = Values.iri(NAMESPACE, "repository");

    private Constants() {}
}
