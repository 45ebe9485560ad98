/*
 * A mutable bean of nineteen endpoint settings, each held in a boxed or Object field so that null
 * can mean the option was not given. Getters and setters only store and return values; nothing
 * here checks or converts them. isEmpty reports whether all nineteen are still null. That lets a
 * caller tell an options object that changes nothing from one that sets at least one option.
 */
package com.zenvatra.forest.graphql.controller.requests;

import java.util.stream.Stream;

/**
 * The configuration options of an endpoint; a null option is not set.
 */
public class EndpointOptions {

    /**
     * Boxed Boolean rather than boolean, so unset (null) differs from false; the same holds for
     * every Boolean field below.
     */
    private Boolean enableMutations;
    /**
     * The lang strings are kept exactly as given, with no check of the language tags; to isEmpty,
     * an empty string counts as a set option, not an unset one.
     */
    private String langFetch;
    private String langValidate;
    private String langImplicit;
    private String langDefaultNameFetch;
    private Boolean langAppendDefaultNameFetch;
    /**
     * Both prefixes are stored verbatim; nothing here checks their form.
     */
    private String queryPrefix;
    private String mutationPrefix;
    private Boolean includeInferred;
    private Boolean expandOwlSameAs;
    /**
     * Typed as Object, so any value a caller stores keeps its own runtime type; code reading it
     * must check that type before use.
     */
    private Object disabledChecks;
    private String defaultRole;
    private Boolean exposeSomlInGraphQL;
    private Boolean enableCollectionCount;
    private Boolean enableTypeCount;
    private Boolean compactErrorMessages;
    private Boolean enableGraphQLExplain;
    /**
     * Both federated-service settings are plain strings here; any structure inside them is left to
     * whoever reads them.
     */
    private String sparqlFederatedServices;
    private String sparqlFederatedServicesPriority;

    public Boolean getEnableMutations() {
        return enableMutations;
    }

    public void setEnableMutations(Boolean enableMutations) {
        this.enableMutations = enableMutations;
    }

    public String getLangFetch() {
        return langFetch;
    }

    public void setLangFetch(String langFetch) {
        this.langFetch = langFetch;
    }

    public String getLangValidate() {
        return langValidate;
    }

    public void setLangValidate(String langValidate) {
        this.langValidate = langValidate;
    }

    public String getLangImplicit() {
        return langImplicit;
    }

    public void setLangImplicit(String langImplicit) {
        this.langImplicit = langImplicit;
    }

    public String getLangDefaultNameFetch() {
        return langDefaultNameFetch;
    }

    public void setLangDefaultNameFetch(String langDefaultNameFetch) {
        this.langDefaultNameFetch = langDefaultNameFetch;
    }

    public Boolean getLangAppendDefaultNameFetch() {
        return langAppendDefaultNameFetch;
    }

    public void setLangAppendDefaultNameFetch(Boolean langAppendDefaultNameFetch) {
        this.langAppendDefaultNameFetch = langAppendDefaultNameFetch;
    }

    public String getQueryPrefix() {
        return queryPrefix;
    }

    public void setQueryPrefix(String queryPrefix) {
        this.queryPrefix = queryPrefix;
    }

    public String getMutationPrefix() {
        return mutationPrefix;
    }

    public void setMutationPrefix(String mutationPrefix) {
        this.mutationPrefix = mutationPrefix;
    }

    public Boolean getIncludeInferred() {
        return includeInferred;
    }

    public void setIncludeInferred(Boolean includeInferred) {
        this.includeInferred = includeInferred;
    }

    public Boolean getExpandOwlSameAs() {
        return expandOwlSameAs;
    }

    public void setExpandOwlSameAs(Boolean expandOwlSameAs) {
        this.expandOwlSameAs = expandOwlSameAs;
    }

    public Object getDisabledChecks() {
        return disabledChecks;
    }

    public void setDisabledChecks(Object disabledChecks) {
        this.disabledChecks = disabledChecks;
    }

    public String getDefaultRole() {
        return defaultRole;
    }

    public void setDefaultRole(String defaultRole) {
        this.defaultRole = defaultRole;
    }

    public Boolean getExposeSomlInGraphQL() {
        return exposeSomlInGraphQL;
    }

    public void setExposeSomlInGraphQL(Boolean exposeSomlInGraphQL) {
        this.exposeSomlInGraphQL = exposeSomlInGraphQL;
    }

    public Boolean getEnableCollectionCount() {
        return enableCollectionCount;
    }

    public void setEnableCollectionCount(Boolean enableCollectionCount) {
        this.enableCollectionCount = enableCollectionCount;
    }

    public Boolean getEnableTypeCount() {
        return enableTypeCount;
    }

    public void setEnableTypeCount(Boolean enableTypeCount) {
        this.enableTypeCount = enableTypeCount;
    }

    public Boolean getCompactErrorMessages() {
        return compactErrorMessages;
    }

    public void setCompactErrorMessages(Boolean compactErrorMessages) {
        this.compactErrorMessages = compactErrorMessages;
    }

    public Boolean getEnableGraphQLExplain() {
        return enableGraphQLExplain;
    }

    public void setEnableGraphQLExplain(Boolean enableGraphQLExplain) {
        this.enableGraphQLExplain = enableGraphQLExplain;
    }

    public String getSparqlFederatedServices() {
        return sparqlFederatedServices;
    }

    public void setSparqlFederatedServices(String sparqlFederatedServices) {
        this.sparqlFederatedServices = sparqlFederatedServices;
    }

    public String getSparqlFederatedServicesPriority() {
        return sparqlFederatedServicesPriority;
    }

    public void setSparqlFederatedServicesPriority(String sparqlFederatedServicesPriority) {
        this.sparqlFederatedServicesPriority = sparqlFederatedServicesPriority;
    }

    /**
     * Answers true only if every one of the nineteen fields is null. An option set to false, to an
     * empty string, or to an empty collection in disabledChecks still makes the result false. For
     * example, a fresh object gives true, but after only setEnableMutations(false) it gives false.
     * A new field must also be added to this list, or an object setting only that field would be
     * reported as empty.
     */
    public boolean isEmpty() {
        // Stream.of over varargs accepts null elements, whereas List.of would throw
        // NullPointerException on the first unset option.
        return Stream.of(enableMutations, langFetch, langValidate, langImplicit, langDefaultNameFetch,
                langAppendDefaultNameFetch, queryPrefix, mutationPrefix, includeInferred, expandOwlSameAs,
                disabledChecks, defaultRole, exposeSomlInGraphQL, enableCollectionCount, enableTypeCount,
                compactErrorMessages, enableGraphQLExplain, sparqlFederatedServices,
                sparqlFederatedServicesPriority)
                .allMatch(option -> option == null);
    }
}
