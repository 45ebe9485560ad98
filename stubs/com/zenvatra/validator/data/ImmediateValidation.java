// Stand-in for the SOML library's immediate data validation.
package com.zenvatra.validator.data;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.validator.data.ValidationJob.Task;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;

public class ImmediateValidation {
    private final Supplier<RepositoryConnection> connections;

    public ImmediateValidation(Supplier<RepositoryConnection> connections) {
        this.connections = connections;
    }

    private record Check(String property, IRI predicate, int min) {
    }

    /**
     * Runs the cardinality step: an instance of an object's class fails for a property with {@code min}
     * when it has fewer values. Stops at the timeout or once the requested page is filled.
     */
    public ValidationJob validateBlocking(SomlSchema schema, Set<String> types, Set<String> properties,
            Set<String> validations, boolean failedOnly, long limit, long offset, String repository,
            long timeoutMillis) {
        List<Task> tasks = new ArrayList<>();
        if (validations != null && !validations.isEmpty() && !validations.contains("cardinality")) {
            return new ValidationJob(tasks);
        }
        long deadline = System.currentTimeMillis() + timeoutMillis;
        Map<String, String> prefixes = schema.getPrefixes();
        try (RepositoryConnection connection = connections.get()) {
            check:
            for (Map.Entry<String, Map<String, Object>> object : schema.getObjects().entrySet()) {
                Map<String, Object> definition = Objects.requireNonNullElse(object.getValue(), Map.of());
                if (types != null && !types.isEmpty() && !types.contains(object.getKey())
                        || !(definition.get("props") instanceof Map<?, ?> props)) {
                    continue;
                }
                List<Check> checks = new ArrayList<>();
                props.forEach((key, own) -> {
                    String property = key.toString();
                    if ((properties == null || properties.isEmpty() || properties.contains(property))
                            && schema.getPropertyAttribute(own, property, "min") instanceof Number min && min.intValue() >= 1) {
                        String name = Objects.toString(schema.getPropertyAttribute(own, property, "name"), property);
                        checks.add(new Check(property, iri(connection, name, prefixes), min.intValue()));
                    }
                });
                if (checks.isEmpty()) {
                    continue;
                }
                Object type = definition.get("type") instanceof List<?> list ? list.getFirst() : definition.get("type");
                IRI cls = iri(connection, Objects.toString(type, object.getKey()), prefixes);
                try (RepositoryResult<Statement> typed = connection.getStatements(null, RDF.TYPE, cls)) {
                    Set<Resource> seen = new HashSet<>();
                    for (Statement statement : typed) {
                        Resource instance = statement.getSubject();
                        if (!seen.add(instance)) {
                            continue;
                        }
                        for (Check c : checks) {
                            if (System.currentTimeMillis() > deadline) {
                                break check;
                            }
                            int count = 0;
                            try (RepositoryResult<Statement> values = connection.getStatements(instance, c.predicate, null)) {
                                for (; count < c.min && values.hasNext(); count++) {
                                    values.next();
                                }
                            }
                            if (!failedOnly || count < c.min) {
                                tasks.add(new Task(object.getKey(), c.property, instance.stringValue(), count < c.min));
                                if (tasks.size() - offset >= limit) {
                                    break check;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new ValidationJob(tasks.stream().skip(offset).limit(limit).toList());
    }

    /**
     * "pfx:local" with a known prefix, a full IRI as it is, else the "voc" namespace + value.
     */
    private static IRI iri(RepositoryConnection connection, String value, Map<String, String> prefixes) {
        int colon = value.indexOf(':');
        String namespace = colon > 0 ? prefixes.get(value.substring(0, colon)) : null;
        if (namespace != null) {
            value = namespace + value.substring(colon + 1);
        } else if (!value.contains("://") && !value.startsWith("urn:")) {
            value = prefixes.getOrDefault("voc", "") + value;
        }
        return connection.getValueFactory().createIRI(value);
    }
}
