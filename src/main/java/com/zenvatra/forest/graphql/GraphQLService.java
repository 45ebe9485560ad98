/*
 * Spring service that manages the GraphQL endpoints stored in each repository. It waits for the
 * semantic location to be set up, then builds two SPARQL connection factories and a
 * GraphQLServiceManager; callers reach that manager through getServiceManager, which blocks until
 * it exists. Endpoint YAML goes through parseSchema and validateSchema before it is stored as a
 * SchemaEntity, and createDetailedEndpoint turns stored entities into endpoint or report views.
 * Endpoint options are translated in both directions between request objects and schema Configs,
 * using ENDPOINT_CONFIG_INFO_MAP as the template list. lockForMaintenance and
 * unlockAfterMaintenance tear down and rebuild the manager around recovery.
 */
package com.zenvatra.forest.graphql;

import com.github.jsonldjava.utils.JsonUtils;
import com.google.common.annotations.VisibleForTesting;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.core.util.PropertyChangedEvent;
import com.zenvatra.forest.graphql.controller.PreSerializationSchemaValidationException;
import com.zenvatra.forest.graphql.controller.requests.EndpointOptions;
import com.zenvatra.forest.graphql.controller.requests.UpdateEndpointRequest;
import com.zenvatra.forest.graphql.controller.responses.BaseResponse;
import com.zenvatra.forest.graphql.controller.responses.ConfigOption;
import com.zenvatra.forest.graphql.controller.responses.GraphQLEndpoint;
import com.zenvatra.forest.graphql.controller.responses.GraphQLEndpointReport;
import com.zenvatra.forest.graphql.controller.responses.ImportResponse;
import com.zenvatra.forest.graphql.controller.responses.ResponseMapper;
import com.zenvatra.forest.graphql.controller.responses.ValidationMessages;
import com.zenvatra.forest.graphql.security.GraphQLAdminAwareSecurityConfigurer;
import com.zenvatra.forest.security.SecurityConfig;
import com.zenvatra.forest.security.utils.SecurityUtils;
import com.zenvatra.forest.sparql.GraphQLSparqlConnectionFactory;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.ServerMaintenanceListener;
import com.zenvatra.graphdb.graphql.GdbDataAccessProxy;
import com.zenvatra.graphdb.graphql.GraphDB2SemanticObjectsConfigurationResolver;
import com.zenvatra.graphdb.graphql.GraphQLModelNotifiable;
import com.zenvatra.graphdb.graphql.GraphQLModelNotificationManager;
import com.zenvatra.graphdb.graphql.GraphQLServiceManager;
import com.zenvatra.graphdb.graphql.RdfToSomlConversionManager;
import com.zenvatra.graphdb.statistics.StatisticsListener;
import com.zenvatra.graphdb.statistics.models.GraphQL;
import com.zenvatra.graphdb.statistics.models.enums.EndpointCreationType;
import com.zenvatra.metamodel.storage.MalformedSomlException;
import com.zenvatra.metamodel.storage.SchemaEntity;
import com.zenvatra.metamodel.storage.SomlIdManager;
import com.zenvatra.metamodel.storage.SomlNotFoundException;
import com.zenvatra.metamodel.storage.SomlSchemaStorage;
import com.zenvatra.metamodel.storage.SomlStoreException;
import com.zenvatra.metamodel.storage.UnreachableStoreException;
import com.zenvatra.models.Configs;
import com.zenvatra.models.Rbac;
import com.zenvatra.models.Roles;
import com.zenvatra.models.SchemaLangConfig;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.SparqlFederatedServicesPriority;
import com.zenvatra.models.ValidatingException;
import com.zenvatra.models.extensions.ConfigurationResolver;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.yaml.YamlParseException;
import com.zenvatra.platform.owl2soml.SomlOntology;
import com.zenvatra.rbac.RbacOptions;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.BadRequestException;
import com.zenvatra.soaas.common.exceptions.ResourceNotFoundException;
import com.zenvatra.soaas.experimental.ExperimentalFeatures;
import com.zenvatra.soaas.plugin.PluginsManager;
import com.zenvatra.sparql.Rdf4jInputValueConverter;
import com.zenvatra.sparql.SparqlEndpointRequestContext;
import com.zenvatra.trree.OwlimSchemaRepository;
import com.zenvatra.trree.monitorRepository.MonitorRepository;
import com.zenvatra.trree.sdk.Plugin;
import com.zenvatra.validator.SomlIdValidator;
import com.zenvatra.validator.SomlSchemaValidator;
import com.zenvatra.validator.data.ImmediateValidation;
import com.zenvatra.validator.data.ValidationJob;
import com.zenvatra.validator.data.ValidationSteps;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.helpers.SailWrapper;
import org.eclipse.rdf4j.sail.shacl.GraphDBShaclSail;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.yaml.snakeyaml.reader.ReaderException;

/**
 * Helper service for accessing, querying and managing GraphQL endpoints deployed in different repositories.
 */
@Component
public class GraphQLService implements ApplicationListener<PropertyChangedEvent>, ApplicationContextAware,
    ServerMaintenanceListener {

  /**
   * Groups of the endpoint configuration options
   */
  public static final String GENERIC_GROUP = "generic";
  /**
   * Group names are attached to each ConfigOption so clients can sort the options into sections;
   * the generation options use GENERIC_GROUP and DATA_CLEANUP_GROUP, the endpoint options use the
   * others.
   */
  public static final String SECURITY_GROUP = "security";
  public static final String DATA_CLEANUP_GROUP = "dataCleanup";
  public static final String GRAPHQL_GROUP = "graphql";
  public static final String INTEGRATION_GROUP = "integration";

  /**
   * These two labels are what clients see for the federated services priority;
   * writeFederatedServicesPriority maps MODEL_FIRST and CONFIG_FIRST to them, and
   * readFederatedServicesPriority maps them back.
   */
  public static final String ENDPOINT_CONFIGURATIONS = "Endpoint configurations";
  public static final String DEPLOYMENT_CONFIGURATIONS = "Deployment configurations";

  /**
   * Format strings for ImportResponse status messages; the first takes the stored endpoint id, the
   * second the uploaded file name.
   */
  public static final String SUCCESSFUL_IMPORT_MESSAGE = "Successfully imported endpoint definition: %s";
  public static final String FAILED_PROCESSING_MESSAGE = "Failed to process file: %s";

  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Formats lastModified epoch milliseconds as ISO-8601 text in UTC, with the offset written as Z.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER =
      DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.of("Z"));

  private final SemanticDataManagement semanticDataManagement;
  private final SecurityConfig securityConfig;
  /**
   * Both factories are rebuilt each time the semantic locations are initialized, and reset when a
   * repository is deleted or a cluster is created or deleted. They must exist before
   * createServiceManager runs, which receives them.
   */
  private GraphQLSparqlConnectionFactory readOnlyConnectionFactory;
  private GraphQLSparqlConnectionFactory writeableConnectionFactory;

  /**
   * Null before the first initialization and during maintenance; read it through getServiceManager
   * rather than directly so callers wait for it to be built.
   */
  private GraphQLServiceManager serviceManager;
  /**
   * Volatile so a thread that sees true in getServiceManager also sees the serviceManager written
   * before it in unlockAfterMaintenance.
   */
  private volatile boolean serverInitialized;
  /**
   * Released once per initialization; lockForMaintenance swaps in a new unreleased latch so later
   * callers block again until unlockAfterMaintenance counts it down.
   */
  private CountDownLatch initLatch = new CountDownLatch(1);

  /**
   * One parser instance serves parsing in applyConfiguration, parseSchema, getNonNullSchema and
   * the repository validation job.
   */
  private final SomlSchemaParser schemaParser = new SomlSchemaParser();

  /**
   * Template options for an endpoint, keyed by the key under which the value sits in the schema
   * Configs. mapConfigOptions looks values up by these keys, except that keys starting with
   * "lang." are read from the nested SchemaLangConfig instead.
   */
  private static final Map<String, ConfigOption> ENDPOINT_CONFIG_INFO_MAP;

  static {
    // Insertion order is kept, so getEndpointOptions lists options in the order they are put here.
    Map<String, ConfigOption> map = new LinkedHashMap<>();

    // GraphQL
    map.put("enableTypeCount",
        new ConfigOption("enableTypeCount", Boolean.FALSE,
            "enableTypeCount", "Controls whether new counting queries should be generated for all queryable types.",
            "boolean", false, null, false, null, GRAPHQL_GROUP, false));

    // These boolean options are copied into and out of Configs under the same key by
    // applyEndpointOptions and mapConfigsToEndpointOptions.
    map.put("enableCollectionCount",
        new ConfigOption("enableCollectionCount", Boolean.FALSE,
            "enableCollectionCount",
            "Controls whether the collections should have a companion property that provides counting of the " +
                "collection properties.",
            "boolean", false, null, false, null, GRAPHQL_GROUP, false));

    map.put("compactErrorMessages",
        new ConfigOption("compactErrorMessages", Boolean.FALSE, "compactErrorMessages",
            "Controls the default behavior of the GraphQL Responder how to process the errors that are " +
                "returned to the client.",
            "boolean", false, null, false, null, GRAPHQL_GROUP, false));

    // The part after "lang." selects the SchemaLangConfig getter in getLangConfigValue, and
    // applyLangOptions writes the matching setter.
    map.put("lang.fetch",
        new ConfigOption("langFetch", null, "fetch",
            "Default language fetch configuration", "string", false, null, false,
            "^(?:ALL:?)?(?:(?:-?[\\w]{2}(?:-[\\w]*)?~?|-?NONE|ANY|BROWSER)?(?:,(?:-?[\\w]{2}(?:-[\\w]*)?~?|-?NONE|ANY|BROWSER))*)$",
            GRAPHQL_GROUP, false));

    map.put("lang.validate",
        new ConfigOption("langValidate", null, "validate",
            "Default language validation configuration", "string", false, null, false,
            "^(?:[\\w]{2}~?|NONE|ANY|ALL)?(?:,(?:[\\w]{2}~?|NONE|ANY|ALL))*(?:;?UNIQ)?$", GRAPHQL_GROUP, false));

    map.put("lang.implicit",
        new ConfigOption("langImplicit", "en", "implicit",
            "Default language to use when inserting rdf:langString values.", "string", false, null, false,
            "[\\w]{2}(?:-[\\w]*)?", GRAPHQL_GROUP, false));

    map.put("lang.defaultNameFetch",
        new ConfigOption("langDefaultNameFetch", "ANY", "defaultNameFetch",
            "Default language spec to apply when loading values for the name property", "string", false, null, false,
            "^(?:(?:-?[\\w]{2}(?:-[\\w]*)?~?|-?NONE|ANY|BROWSER)?(?:,(?:-?[\\w]{2}(?:-[\\w]*)?~?|-?NONE|ANY|BROWSER))*)$",
            GRAPHQL_GROUP, true));

    map.put("lang.appendDefaultNameFetch",
        new ConfigOption("langAppendDefaultNameFetch", Boolean.TRUE, "appendDefaultNameFetch",
            "Specifies whether the default spec, if any, should be appended or not to any user-defined name fetch spec", "boolean", false, null, false, null,
            GRAPHQL_GROUP, true));

    map.put("includeInferred",
        new ConfigOption("includeInferred", Boolean.TRUE, "includeInferred",
            "Controls whether query inference is enabled or disabled by default for all queries and mutations.",
            "boolean", false, null, false, null, GRAPHQL_GROUP, false));

    map.put("expandOwlSameAs",
        new ConfigOption("expandOwlSameAs", Boolean.TRUE,
            "expandOwlSameAs", "Controls whether owl:sameAs expansion is enabled or disabled by default for all " +
            "queries and mutations.",
            "boolean", false, null, false, null,
            GRAPHQL_GROUP, false));

    // Security
    map.put("enable_mutations",
        new ConfigOption("enableMutations", Boolean.TRUE,
            "enableMutations", "Controls whether the generated GraphQL schema should include object mutations or not.",
            "boolean", false, null, false, null, SECURITY_GROUP, false));

    // The values list of this option is built at read time in mapConfigOptions from the tracked
    // roles of the schema.
    map.put("defaultRole",
        new ConfigOption("defaultRole", "Default",
            "defaultRole", "The default RBAC role the user will receive if no roles are found in the " +
            "security JWT token or none of the roles match any in the rbac section of the current SOML schema.",
            "string", false, null, false, "[\\w]*", SECURITY_GROUP, true));

    // The map key uses "GraphQl" while the option name uses "GraphQL"; the map key is the one
    // stored in Configs and matched in mapConfigsToEndpointOptions.
    map.put("enableGraphQlExplain",
        new ConfigOption("enableGraphQLExplain", Boolean.TRUE, "enableGraphQLExplain",
            "Controls whether SemanticObjects should provide the generated SPARQL query or its explain plan.",
            "boolean", false, null, false, null, SECURITY_GROUP, true));

    map.put("exposeSomlInGraphQL",
        new ConfigOption("exposeSomlInGraphQL", Boolean.FALSE,
            "exposeSomlInGraphQL", "Controls whether the collections should have a companion property that provides " +
            "counting of the collection properties.",
            "boolean", false, null, false, null, SECURITY_GROUP, true));

    // The listed values are the checks a client may choose from.
    map.put("disabledChecks",
        new ConfigOption("disabledChecks", null, "disabledChecks",
            "Specifies which checks could be disabled during the schema validation.",
            "[string]", true, List.of("regexInheritanceCheck", "rangeCheck"), false, null,
            SECURITY_GROUP, true));

    // Integration
    map.put("sparqlFederatedServices",
        new ConfigOption("sparqlFederatedServices", Map.of(), "sparqlFederatedServices",
            "Allows configuring the endpoint's SPARQL federated service endpoints.",
            "json", false, null, false, null,
            INTEGRATION_GROUP, false));

    // Stored in Configs as a SparqlFederatedServicesPriority code but shown here as one of the two
    // display labels, which readFederatedServicesPriority and writeFederatedServicesPriority
    // convert.
    map.put("sparqlFederatedServicesPriority",
        new ConfigOption("sparqlFederatedServicesPriority", DEPLOYMENT_CONFIGURATIONS,
            "sparqlFederatedServicesPriority",
            "Allows setting the priority of the SPARQL federated service endpoints configurations. " +
                "This controls which configuration has higher priority current deployment options or the specific " +
                "endpoint configurations.",
            "string", false, List.of(DEPLOYMENT_CONFIGURATIONS, ENDPOINT_CONFIGURATIONS), false, null,
            INTEGRATION_GROUP, true));

    // The schema config key is "queryPfx" while requests and responses call it queryPrefix;
    // applyEndpointOptions and mapConfigsToEndpointOptions translate between the two, and
    // mutationPfx follows the same pattern.
    map.put("queryPfx",
        new ConfigOption("queryPrefix", null, "queryPrefix",
            "Allows setting a prefix that will be put in all queries in the GraphQL schema.",
            "string", false, null, false, "[\\w]*",
            INTEGRATION_GROUP, true));

    map.put("mutationPfx",
        new ConfigOption("mutationPrefix", null,
            "mutationPrefix", "Allows setting a prefix that will be put in all mutations in the GraphQL schema.",
            "string", false, null, false, "[\\w]*",
            INTEGRATION_GROUP, true));

    // Wrapped as unmodifiable so the shared templates cannot be added to or removed; per-call
    // values are set on new ConfigOption instances in mapConfigOptions.
    ENDPOINT_CONFIG_INFO_MAP = Collections.unmodifiableMap(map);
  }


  /**
   * Each of these registers a getter and setter pair with SparqlEndpointRequestContext as a side
   * effect of class initialization, so that state held by the request thread (track alias, GraphQL
   * request, Spring security context) can be copied to another thread.
   */
  private static final SparqlEndpointRequestContext.ThreadLocalStateCopier<String> TRACK_ALIAS =
      SparqlEndpointRequestContext.addCopyConfig(GraphDBHTTPContext::getTrackAlias, GraphDBHTTPContext::setTrackAlias);
  private static final SparqlEndpointRequestContext.ThreadLocalStateCopier<String> GRAPHQL_REQUEST =
      SparqlEndpointRequestContext.addCopyConfig(GraphDBGraphQLRequestContext::getGraphqlRequest,
          GraphDBGraphQLRequestContext::setGraphqlRequest);
  private static final SparqlEndpointRequestContext.ThreadLocalStateCopier<SecurityContext> SECURITY_CONTEXT =
      SparqlEndpointRequestContext.addCopyConfig(SecurityContextHolder::getContext, SecurityContextHolder::setContext);

  @Autowired
  public GraphQLService(SemanticDataManagement semanticDataManagement, SecurityConfig securityConfig) {
    this.semanticDataManagement = semanticDataManagement;
    this.securityConfig = securityConfig;
    // Called from the constructor so the plugin configuration is in place before any endpoint work
    // is done through this bean.
    configureExtensions();
  }

  @Override
  public void onApplicationEvent(@NotNull PropertyChangedEvent event) {
    // Apart from the location initialization event, every branch needs serverInitialized, because
    // serviceManager and the factories do not exist before the first initialization; such events
    // arriving earlier are ignored.
    if (serverInitialized && "security.enabled".equals(event.getKey())) {
      boolean securityEnabled = Boolean.parseBoolean(event.getValue());
      LOGGER.info("{} security for GraphQL endpoint", securityEnabled ? "Enable" : "Disable");
      serviceManager.configureSecurity(securityEnabled);

    } else if ("semantic.locations.initialized".equals(event.getKey())) {
      this.readOnlyConnectionFactory = createConnectionFactory(semanticDataManagement);
      this.writeableConnectionFactory = createConnectionFactory(semanticDataManagement);
      unlockAfterMaintenance();

    } else if (serverInitialized && "repository.id.deleted".equals(event.getKey())) {
      this.serviceManager.unloadRepository(event.getValue());
      this.readOnlyConnectionFactory.reset();
      this.writeableConnectionFactory.reset();
    } else if (serverInitialized) {
      // Cluster creation and deletion differ only in the flag passed to clusterChanged; both reset
      // the factories afterwards. Other keys fall through without effect.
      if ("cluster.created".equals(event.getKey())) {
        this.serviceManager.clusterChanged(true);
        this.readOnlyConnectionFactory.reset();
        this.writeableConnectionFactory.reset();
      } else if ("cluster.deleted".equals(event.getKey())) {
        this.serviceManager.clusterChanged(false);
        this.readOnlyConnectionFactory.reset();
        this.writeableConnectionFactory.reset();
      }
    }
  }

  /**
   * Return all active endpoints (with their labels, descriptions and counts) that are registered
   * in the specified repository.
   * Active are all active endpoints in the system that have no errors.
   *
   * @param repository the id of the repository to query
   * @return a list of active registered endpoints.
   * @throws UnreachableStoreException thrown in case of issue on retrieving the repository
   */
  public List<GraphQLEndpoint> getActiveEndpoints(String repository)
      throws UnreachableStoreException {
    // An endpoint is listed only when its active flag is exactly TRUE (null counts as inactive)
    // and its stored error count is zero.
    SomlSchemaStorage storage = getServiceManager().getStorage(repository);
    return storage.getAll()
        .stream()
        .filter(entry -> Boolean.TRUE.equals(entry.getActive()))
        .filter(entry -> entry.getErrors() == 0)
        .map(entry -> createDetailedEndpoint(repository, entry, GraphQLEndpoint::new))
        .toList();
  }

  /**
   * Return all endpoints registered in the specified repository.
   *
   * @param repository the id of the repository to query
   * @return a list of registered endpoints.
   * @throws UnreachableStoreException thrown in case of issue on retrieving the repository
   */
  public List<GraphQLEndpoint> getAllEndpoints(String repository)
      throws UnreachableStoreException {
    // Unlike getActiveEndpoints, no filtering is done, so inactive and failing endpoints are
    // included.
    SomlSchemaStorage storage = getServiceManager().getStorage(repository);
    return storage.getAll()
        .stream()
        .map(entry -> createDetailedEndpoint(repository, entry, GraphQLEndpoint::new))
        .toList();
  }

  /**
   * Return a list of detail reports for all the endpoints that are registered
   * in the specified repository.
   *
   * @param repository the id of the repository to query
   * @return a list of detail reports for all the endpoints registered in the repository.
   * @throws UnreachableStoreException thrown in case of issue on retrieving the repository
   */
  public List<GraphQLEndpointReport> getAllEndpointsReport(String repository)
      throws UnreachableStoreException {
    // Each report re-parses the stored YAML in createDetailedEndpoint, so the cost grows with the
    // number and size of the schemas.
    SomlSchemaStorage storage = getServiceManager().getStorage(repository);
    return storage.getAll()
        .stream()
        .map(entry -> createDetailedEndpoint(repository, entry, GraphQLEndpointReport::new))
        .toList();
  }

  /**
   * Give a detail report for a specific endpoint
   *
   * @param repository the id of the repository to query
   * @param schemaId   the reference to the endpoint
   * @return the detail report on the states of the endpoint
   * @throws SomlStoreException thrown in case of corruption in the database or unavailable repository
   */
  public GraphQLEndpointReport getEndpointReport(String repository, String schemaId) throws SomlStoreException {
    SomlSchemaStorage storage = getServiceManager().getStorage(repository);
    // The public reference is converted to the storage id before lookup; a missing entity raises
    // SomlNotFoundException carrying the reference the caller gave.
    String storageId = SomlIdManager.INSTANCE.referenceToSomlId(schemaId);
    SchemaEntity schemaEntity = storage.getEntity(storageId)
        .orElseThrow(() -> SomlNotFoundException.notFound(schemaId));

    return createDetailedEndpoint(repository, schemaEntity, GraphQLEndpointReport::new);
  }

  /**
   * Reset the endpoint warnings and errors count and messages
   *
   * @param repository the id of the repository to query
   * @param schemaId   the reference to the endpoint
   * @throws SomlStoreException thrown in case of corruption in the database or unavailable repository
   */
  public void confirmEndpointReport(String repository, String schemaId) throws SomlStoreException {
    SomlSchemaStorage storage = getServiceManager().getStorage(repository);
    String storageId = SomlIdManager.INSTANCE.referenceToSomlId(schemaId);

    SchemaEntity schemaEntity = storage.getEntity(storageId)
        .orElseThrow(() -> SomlNotFoundException.notFound(schemaId));

    // Counters and messages are cleared together and written back in one update, so a report read
    // afterwards shows no warnings or errors until new ones are stored through storeErrors.
    schemaEntity.setWarnings(0);
    schemaEntity.setErrors(0);
    schemaEntity.setWarningsMessage(null);
    schemaEntity.setErrorsMessage(null);
    storage.update(storageId, schemaEntity);
  }

  /**
   * Apply endpoint configurations to a specific schema entity
   *
   * @param schemaEntity     the entity to update
   * @param configOptions the endpoint configurations to apply to the corresponding SOML schema
   */
  @VisibleForTesting
  public void applyConfiguration(SchemaEntity schemaEntity, EndpointOptions configOptions) {
    // Works on a freshly parsed copy of the stored YAML, not on the entity's current parsed
    // schema, so only the YAML text decides the starting config.
    SomlSchema schema = schemaParser.parse(schemaEntity.getOriginalDefinition());
    schema.startTracking();
    applyEndpointOptions(schema.getConfig(), configOptions);

    // Synthetic roles are dropped from the rbac section before the schema is serialized.
    Roles filteredRoles = new Roles();
    schema.getRbac()
        .getRoles()
        .entrySet()
        .stream()
        .filter(r -> !r.getValue().isSynthetic())
        .forEach(r -> filteredRoles.put(r.getKey(), r.getValue()));
    schema.getRbac().setRoles(filteredRoles);

    // The YAML text and the parsed schema are both replaced so they stay in step; nothing is
    // persisted here, the caller stores the entity.
    schemaEntity.setOriginalDefinition(schema.toYaml());
    schemaEntity.setSomlSchema(schema);
  }

  /**
   * Return the schema generation options with their current values for the specified repository.
   * @param targetRepo      the repository id to read the generation configurations from
   *
   * @return the list of created operational configs representing the possible schema generation options
   */
  public List<ConfigOption> getSchemaGenerationOptions(String targetRepo) {

    // The conversion manager is built on the writeable factory; its data access is wrapped in a
    // proxy that must be closed, which the finally block does.
    RdfToSomlConversionManager rdfToSomlConversionManager = getRdfToSomlConversionManager();
    GdbDataAccessProxy proxy =
        new GdbDataAccessProxy(rdfToSomlConversionManager.configureDataAccess(targetRepo));

    try {
      // Configurations must be loaded before getConfig is read, otherwise the values below would
      // not reflect the repository's settings.
      proxy.loadConfigurations();
      Boolean useUnions = proxy.getConfig().canUseUnions();
      Boolean forceInterfaceTypes = proxy.getConfig().getForceInterfaceTypes();

      Integer defaultMaxCardinality = proxy.getConfig().getDefaultMaxCardinality();

      Boolean readShaclPropertyLabels = proxy.getConfig().canReadShaclPropertyLabels();
      Boolean removeUnknownRanges = proxy.getConfig().getRemoveUnknownRanges();
      Boolean cleanInvalidInverseOf = proxy.getConfig().canCleanInvalidInverseOf();
      Boolean includeDeactivatedShapes = proxy.getConfig().canIncludeDeactivatedShapes();

      Boolean readRbacRules = proxy.getConfig().getReadRbacRules();

      List<ConfigOption> list = new LinkedList<>();
      // stringMode has a fixed current value and a closed list of three allowed values, while the
      // other options take their current value from the loaded repository config.
      list.add(new ConfigOption("stringMode", "stringOrLangString", "stringMode",
          "Specifies the default string mode for data properties without a range definition", "string",
          false, List.of("string", "langString", "stringOrLangString"), true, null, GENERIC_GROUP, false));

      list.add(new ConfigOption(SomlOntology.USE_UNIONS.getLocalName(), useUnions, "useUnions",
          "Should GraphQL Unions be used in the result model", "boolean", false, null, false, null,
          GENERIC_GROUP, false));

      list.add(new ConfigOption(SomlOntology.FORCE_INTERFACE_TYPES.getLocalName(), forceInterfaceTypes,
          "forceInterfaceTypes",
          "Decide if parent types are always interfaces or split with interface and subclass",
          "boolean", false, null, false, null, GENERIC_GROUP, false));

      // The value may be a number or the word inf, as allowed by the pattern given here.
      list.add(new ConfigOption(SomlOntology.DEFAULT_MAX_CARDINALITY.getLocalName(), defaultMaxCardinality,
          "defaultMaxCardinality",
          "The default maximum cardinality for all values. " +
          "This defines if properties without explicit cardinality configuration are by default multi or single valued.",
          "string", false, null, false, "^\\d+|inf$", GENERIC_GROUP, false));

      list.add(new ConfigOption(SomlOntology.READ_SHACL_PROPERTY_LABELS.getLocalName(), readShaclPropertyLabels,
          "readShaclPropertyLabels",
          "If the labels and description for the sh:PropertyShape should be used " +
          "over the sh:path label and description", "boolean", false, null, false, null, GENERIC_GROUP, true));

      list.add(new ConfigOption(SomlOntology.REMOVE_UNKNOWN_RANGES.getLocalName(), removeUnknownRanges,
          "removeUnknownRanges",
          "Should remove the invalid and undefined ranges ", "boolean", false, null, false, null,
          DATA_CLEANUP_GROUP, true));
      list.add(new ConfigOption(SomlOntology.CLEAN_INVALID_INVERSE_OF.getLocalName(), cleanInvalidInverseOf,
          "cleanInvalidInverseOf",
          "Try to fix invalid owl:inverseOf relations", "boolean", false, null, false, null,
          DATA_CLEANUP_GROUP, true));
      list.add(new ConfigOption(SomlOntology.INCLUDE_DEACTIVATED_SHAPES.getLocalName(), includeDeactivatedShapes,
          "includeDeactivatedShapes",
          "Include the sh:deactivated shapes in the model", "boolean", false, null, false, null,
          DATA_CLEANUP_GROUP, true));

      // Uses the ontology local name as both option name and key, and a group outside the group
      // constants of this class.
      list.add(new ConfigOption(SomlOntology.READ_RBAC_RULES.getLocalName(), readRbacRules,
          SomlOntology.READ_RBAC_RULES.getLocalName(),
          "Read RBAC rules from the models", "boolean", false, null, false, null,
          "enterprise", true));

      return list;
    } finally {
      proxy.doClose();
    }
  }

  /**
   * Return endpoint options applicable to a {@link SomlSchema} that has already been registered
   * in a repository
   *
   * @param repository the repository id where the SOML schema is registered
   * @param schemaId   the identifier of the endpoint in the repository storage
   * @return the list of created operational configs representing the endpoint config options
   * @throws UnreachableStoreException in case the repository storage is not accessible or
   *                                   not up to a valid state
   * @throws MalformedSomlException    in case the specified identifier refers to a registered Soml Schema,
   *                                   yet the original schema definition is malformed and can't be parsed
   *                                   into a {@link SomlSchema} instance.
   * @throws SomlNotFoundException     in case no soml schema matching the specified identifier is found
   */
  public List<ConfigOption> getEndpointOptions(String repository, String schemaId)
      throws UnreachableStoreException, MalformedSomlException, SomlNotFoundException {
    SomlSchemaStorage storage = getServiceManager().getStorage(repository);

    // The stored schema is looked up by storage id; an entity whose YAML cannot be parsed raises
    // MalformedSomlException from getParsed according to the declared contract.
    SomlSchema schema =
        storage
            .getParsed(SomlIdManager.INSTANCE.referenceToSomlId(schemaId))
            .orElseThrow(() -> SomlNotFoundException.notFound(schemaId));

    Configs config = schema.getConfig();

    // The RBAC section is passed so the defaultRole option can offer the schema's own role names.
    return mapConfigOptions(config, schema.getRbac())
        .toList();
  }

  /**
   * Produces a detailed endpoint from the given <code>entity</code>.
   *
   * @param targetRepo  the repository of the endpoint, used to check whether the endpoint is the default one
   * @param entity      the {@link SchemaEntity entity} to create a detailed endpoint from
   * @param constructor creates the endpoint instance from the schema id
   * @return {@link T} - the detailed endpoint
   */
  private <T extends GraphQLEndpoint> T createDetailedEndpoint(String targetRepo,
      SchemaEntity entity, Function<String, T> constructor) {
    // The endpoint is built by the supplied constructor from the schema id, so the same code fills
    // both plain endpoints and reports.
    T endpoint = constructor.apply(entity.getSchemaId());
    // A null active flag is reported as false.
    endpoint.setActive(entity.getActive() != null && entity.getActive());
    // Callers without a repository, such as validateGraphQLSchema, pass null and leave the default
    // flag unset.
    if (StringUtils.isNotEmpty(targetRepo)) {
      endpoint.setDefault(isSchemaDefault(targetRepo, entity.getSchemaId()));
    }

    endpoint.setLabel(entity.getLabel());
    endpoint.setDescription(entity.getDescription());
    // An entity that has never been stored has no lastModified, so the current time is shown
    // instead.
    long lastModified = entity.getLastModified() != null
        ? entity.getLastModified()
        : System.currentTimeMillis();
    endpoint.setLastModified(DATE_TIME_FORMATTER.format(Instant.ofEpochMilli(lastModified)));
    endpoint.setObjectsCount(entity.getObjectsCount());
    endpoint.setPropertiesCount(entity.getPropertiesCount());
    endpoint.setWarnings(entity.getWarnings());
    endpoint.setErrors(entity.getErrors());
    endpoint.setEndpointCreationType(entity.getEndpointCreationType());

    // Only reports get options and messages; they come from parsing the stored YAML again rather
    // than from the cached parsed schema.
    if (endpoint instanceof GraphQLEndpointReport report) {
      Pair<SomlSchema, OperationResponse> pair = parseSchema(entity.getOriginalDefinition());
      SomlSchema schema = pair.getLeft();

      // A null schema means the YAML failed to parse, so no options can be shown, but the parse
      // errors are still merged below.
      if (schema != null) {
        report.setOptions(mapConfigsToEndpointOptions(schema.getConfig()));
      }

      OperationResponse opResponse = pair.getRight();
      if (opResponse != null) {
        // Parse errors come first, then stored messages, with duplicates dropped; for example
        // parse error E1 and stored messages E1 and E2 give E1, E2.
        List<String> err = entity.getErrorsMessage() != null ? entity.getErrorsMessage() : List.of();
        List<String> errors = Stream.concat(opResponse.getErrors().stream().map(Objects::toString),
                err.stream())
            .distinct()
            .toList();
        report.setMessages(new ValidationMessages(entity.getWarningsMessage(), errors));
      } else {
        report.setMessages(new ValidationMessages(entity.getWarningsMessage(), entity.getErrorsMessage()));
      }
    }

    return endpoint;
  }

  /**
   * A new conversion manager is created on each call; it shares the writeable connection factory
   * of this service.
   */
  public RdfToSomlConversionManager getRdfToSomlConversionManager() {
    return new RdfToSomlConversionManager(this.writeableConnectionFactory);
  }

  /**
   * Return the GraphQL service manager backing the global behavior of the GraphQL plugin and servlets.
   *
   * @return the service backing the GraphQL endpoints.
   */
  public GraphQLServiceManager getServiceManager() {
    // Blocks on the latch for at most five minutes while the server is not initialized;
    // interruption is turned into IllegalStateException.
    if (!serverInitialized) {
      try {
        LOGGER.warn("Waiting for the GraphQL server to be initialized..");
        initLatch.await(5, TimeUnit.MINUTES);
      } catch (InterruptedException ie) {
        throw new IllegalStateException(ie);
      }
    }
    return this.serviceManager;
  }

  protected GraphQLServiceManager createServiceManager() {
    // The base directory is taken from the current location's repository manager, so the location
    // must already be initialized.
    GraphQLServiceManager serviceManager = new GraphQLServiceManager(getBaseDir(semanticDataManagement),
        this.readOnlyConnectionFactory, this.writeableConnectionFactory);
    // The security configurer is set before configureSecurity so the security state is applied
    // through it.
    serviceManager.setGraphQLSecurityConfigurer(new GraphQLAdminAwareSecurityConfigurer());
    serviceManager.configureSecurity(this.securityConfig.isEnabledSecurity());
    serviceManager.setSecurityContext(new GraphDB2SemanticObjectsSecurityContext());
    configureGraphQLPlugin(serviceManager);
    return serviceManager;
  }

  private void configureGraphQLPlugin(GraphQLServiceManager serviceManager) {

    // Registration is forwarded to the GraphQL plugin inside the repository's sail; repositories
    // that are not MonitorRepository, or that lack that plugin, are skipped without error.
    serviceManager.setModelNotifierManager(new GraphQLModelNotificationManager() {
      @Override
      public void register(String repositoryId, GraphQLModelNotifiable notifiable) {
        // The repository is looked up in the current location at call time, so a change of
        // location between register and unregister reaches a different manager.
        Repository repository = semanticDataManagement
            .getCurrentLocationOrThrow()
            .sesameManager()
            .getRepository(repositoryId);

        if (repository instanceof MonitorRepository monitorRepository) {
          Plugin plugin = monitorRepository.getOwlimSail().getPlugin(GraphQLPlugin.PLUGIN_NAME);
          if (plugin instanceof GraphQLPlugin graphQLPlugin) {
            graphQLPlugin.registerForModelUpdates(notifiable);
          }
        }
      }

      @Override
      public void unregister(String repositoryId, GraphQLModelNotifiable notifiable) {
        Repository repository = semanticDataManagement
            .getCurrentLocationOrThrow()
            .sesameManager()
            .getRepository(repositoryId);

        if (repository instanceof MonitorRepository monitorRepository) {
          Plugin plugin = monitorRepository.getOwlimSail().getPlugin(GraphQLPlugin.PLUGIN_NAME);
          if (plugin instanceof GraphQLPlugin graphQLPlugin) {
            graphQLPlugin.unregisterForModelUpdates(notifiable);
          }
        }
      }
    });
  }

  protected void configureExtensions() {
    // Each registration supplies PluginsManager with a factory for an extension type; experimental
    // feature flags are resolved through the same configuration resolver with no default value.
    PluginsManager.addConfig(ConfigurationResolver.class, () -> GraphDB2SemanticObjectsConfigurationResolver.INSTANCE);
    PluginsManager.addConfig(RbacOptions.class,
        () -> com.zenvatra.graphdb.security.Role.ROLE_REPO_MANAGER::name);
    PluginsManager.addConfig(InputValueConverter.class, Rdf4jInputValueConverter::new);
    ExperimentalFeatures.configureFeatures((key, type) ->
        GraphDB2SemanticObjectsConfigurationResolver.INSTANCE.resolve(key, type, null));
  }

  @NotNull
  private static GraphQLSparqlConnectionFactory createConnectionFactory(
      SemanticDataManagement semanticDataManagement) {
    // The current location is resolved now, when the factory is built, while sesameManager is
    // called on it later, each time the factory needs it; that is why the factories are rebuilt on
    // every location initialization event.
    return new GraphQLSparqlConnectionFactory(semanticDataManagement.getCurrentLocationOrThrow()::sesameManager);
  }

  @NotNull
  private static File getBaseDir(SemanticDataManagement semanticDataManagement) {
    // Local repository managers supply their own base directory; any other manager falls back to
    // the configured data directory.
    RepositoryManager manager = semanticDataManagement.getCurrentLocationOrThrow().sesameManager();
    if (manager instanceof LocalRepositoryManager repositoryManager) {
      return repositoryManager.getBaseDir();
    }

    return new File(Config.getDataDirectory());
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    // The resolver looks up every bean of the requested type in the Spring context each time it is
    // called.
    PluginsManager.setBeanResolver(beanType -> applicationContext.getBeansOfType(beanType).values());
  }

  /**
   * Used to manually shut down the GraphQL service before recovery is done.
   */
  public void lockForMaintenance() {
    // Does nothing if the server is not running, so a second call before unlockAfterMaintenance is
    // harmless.
    if (serverInitialized) {
      // The new latch is installed before the flag is cleared, so any caller that sees false waits
      // on a latch that unlockAfterMaintenance will release.
      this.initLatch = new CountDownLatch(1);
      this.serverInitialized = false;
      LOGGER.info("Shutting down GraphQL server before recovery");
      try {
        this.serviceManager.shutdown();
      } finally {
        // The manager is cleared even if shutdown throws, so the old instance is never handed out
        // again.
        this.serviceManager = null;
      }
    }
  }

  /**
   * Used to manually re-initialize the GraphQL service after recovery is done.
   */
  public void unlockAfterMaintenance() {
    // Order matters: the manager is assigned before the flag is set and the latch released, so
    // waiting callers never receive a null manager.
    this.serviceManager = createServiceManager();
    this.serverInitialized = true;
    this.initLatch.countDown();
    LOGGER.info("GraphQL server initialized");
  }

  @Override
  public int getOrderIndex() {
    return 10000;
  }

  public String registerNewEndpoint(String repository, String schemaId, String label, String description,
                                    EndpointCreationType endpointCreationType) {
    // The new endpoint starts as a minimal YAML document holding only the id line.
    String somlId = SomlIdManager.INSTANCE.referenceToSomlId(schemaId);
    String schema = "id: " + somlId + "\n";
    try {
      // An existing endpoint with this id is returned as is; its label, description and state are
      // not touched.
      if (getServiceManager().getStorage(repository).contains(somlId)) { // don't override endpoints
        return somlId;
      }

      // The processor marks the new entity inactive and clears counters; label and description are
      // set only when they contain non-blank text.
      createOrUpdateSchema(repository, schema, schemaEntity -> {
        schemaEntity.setActive(false);
        if (StringUtils.isNotBlank(label))
          schemaEntity.setLabel(label);

        if (StringUtils.isNotBlank(description))
          schemaEntity.setDescription(description);

        schemaEntity.setWarningsMessage(null);
        schemaEntity.setErrorsMessage(null);
        schemaEntity.setWarnings(0);
        schemaEntity.setErrors(0);
      }, endpointCreationType);

    } catch (UnreachableStoreException e) {
      // The checked store exception is rethrown unchecked, so callers see only a RuntimeException.
      throw new RuntimeException(e);
    }

    return somlId;
  }

  /**
   * Import a YAML string into the SOML store. The YAML is parsed and validated,
   * then stored as a new endpoint or as an update of the existing one with the same id.
   *
   * @param targetRepo      the repository id where the SOML schema should be registered
   * @param schemaYAML      the SOML schema in YAML format
   * @param entityProcessor optional function for pre-processing the SchemaEntity before it gets saved
   * @return the GraphQLEndpointReport instance representing the newly imported endpoint
   */
  public GraphQLEndpointReport createOrUpdateSchema(String targetRepo, String schemaYAML,
                                                    Consumer<SchemaEntity> entityProcessor,
                                                    EndpointCreationType endpointCreationType) {

    // Parsing may fail and leave the left side null; the right side then holds the parse errors
    // rather than validation results.
    Pair<SomlSchema, OperationResponse> schemaPair = validateSchema(schemaYAML);

    // A failed parse still produces a stored entity, using a stub schema that keeps the YAML's id
    // when one can be read.
    SomlSchema somlSchema = getNonNullSchema(schemaPair.getLeft(), schemaYAML);
    OperationResponse validationResponse = schemaPair.getRight();
    SchemaEntity entity = SchemaEntity.createSchemaEntity(
        schemaYAML, somlSchema, validationResponse, endpointCreationType.toLower());

    // The processor runs before the id is read, so it may change the id or other fields before
    // storing.
    if (entityProcessor != null) {
      entityProcessor.accept(entity);
    }

    String id = entity.getSchemaId();
    try {

      //add a new endpoint or update an existing one storage
      SomlSchemaStorage storage = getServiceManager().getStorage(targetRepo);
      // An empty id or an id not yet present leads to a new entry; otherwise the existing entry is
      // overwritten in place.
      if (StringUtils.isEmpty(id) || !storage.contains(id)) {
        storage.store(entity);
      } else {
        storage.update(id, entity);
      }
      // The entity is read back from storage so the report reflects what was actually stored.
      return createDetailedEndpoint(targetRepo, storage.getEntity(id)
          .orElseThrow(() -> SomlNotFoundException.notFound(id)), GraphQLEndpointReport::new);

    } catch (SomlStoreException e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * @param targetRepo      the repository id to read the SHACL shapes graphs from
   * @return the shapes graphs of the repository's SHACL sail, or an empty set if the repository has none
   */
  public Set<IRI> getShaclGraphsForRepository(String targetRepo) {
    SemanticLocation currentLocation = semanticDataManagement.getCurrentLocationOrThrow();
    SemanticRepository repo = currentLocation.getRepository(targetRepo);
    // Only MonitorRepository exposes a sail that can be searched; anything else, or a sail chain
    // without a SHACL sail, yields an empty set.
    if (repo.getRepository() instanceof MonitorRepository monitorRepository) {
      Sail sail = unwrapToShaclSail(monitorRepository.getSail());
      if (sail instanceof GraphDBShaclSail shaclSail) {
        return shaclSail.getShapesGraphs();
      }
    }

    return Collections.emptySet();
  }

  /**
   * Stores and updates errors returned by the GraphQL-plugin
   *
   * @param id         the id of the schema entity
   * @param repository the id of the repository
   * @param errors     list of errors
   * @throws SomlStoreException in case the repository storage is not accessible or
   *                            not up to a valid state
   */
  public void storeErrors(String id, String repository, List<String> errors) throws SomlStoreException {
    // The entity is looked up by the given id, but written back under the id stored inside the
    // entity.
    SomlSchemaStorage storage = getServiceManager().getStorage(repository);

    SchemaEntity entity = storage.getEntity(id)
        .orElseThrow(() -> SomlNotFoundException.notFound(id));
    String schemaId = entity.getSchemaId();

    // The count grows by the number of new errors and the new messages are appended after the old;
    // for example a count of 2 with messages a, b plus new error c gives 3 with a, b, c.
    entity.setErrors(entity.getErrors() + errors.size());

    List<String> mergedErrors = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(entity.getErrorsMessage())) {
      mergedErrors.addAll(entity.getErrorsMessage());
    }

    mergedErrors.addAll(errors);

    entity.setErrorsMessage(mergedErrors);

    if (storage.contains(schemaId)) {
      storage.update(schemaId, entity);
    } else {
      storage.store(entity);
    }
  }

  /**
   * Try to delete and unregister the specified schema from the repository.
   * If the schema is not found, no operation happens
   *
   * @param targetRepo the repository id where the SOML schema should be deleted
   * @param schemaId the endpoint reference
   */
  public void deleteSchema(String targetRepo, String schemaId) throws UnreachableStoreException {
    SomlSchemaStorage storage = getServiceManager().getStorage(targetRepo);
    String somlId = SomlIdManager.INSTANCE.referenceToSomlId(schemaId);
    // A missing schema is a no-op. The schema is unregistered from the manager before its storage
    // entry is deleted, and the default is cleared only if it pointed at this schema.
    if (storage.contains(somlId)) {
      serviceManager.unregisterSchema(targetRepo, schemaId);
      storage.delete(somlId);
      if (isSchemaDefault(targetRepo, somlId)) {
        getServiceManager().setDefaultSchema(targetRepo, null);
      }
    }
  }

  private Sail unwrapToShaclSail(Sail sail) {
    // Walks down the wrapper chain until a SHACL sail is found or a sail that wraps nothing; that
    // last sail is returned even if it is not a SHACL sail.
    while (!(sail instanceof GraphDBShaclSail) && (sail instanceof SailWrapper wrapper)) {
      sail = wrapper.getBaseSail();
    }
    return sail;
  }

  private Pair<SomlSchema, OperationResponse> validateSchema(String schemaYAML) {
    Pair<SomlSchema, OperationResponse> pair = parseSchema(schemaYAML);
    // Parse failures skip validation and are returned with the parse errors.
    if (pair.getLeft() == null) {
      return pair;
    }

    SomlSchema somlSchema = pair.getLeft();
    SomlSchemaValidator schemaValidator = new SomlSchemaValidator();

    OperationResponse operationResponse;
    // Runs outside the try, so an id problem is not turned into an OperationResponse but
    // propagates as PreSerializationSchemaValidationException.
    preSerializationValidation(somlSchema);
    try {
      operationResponse = schemaValidator.validateSchema(somlSchema);
    } catch (ValidatingException ve) {
      return Pair.of(somlSchema, ve.getValidationReport());
    } catch (RuntimeException re) {
      LOGGER.error("Schema validation failed with unhandled exception", re);
      operationResponse = handleSchemaValidationErrors(re);
    }

    return Pair.of(somlSchema, operationResponse);
  }

  private void preSerializationValidation(SomlSchema schema) {
    SomlIdValidator idValidator = new SomlIdValidator();
    OperationResponse idValidationResponse = idValidator.validate(schema);
    // Only the first id error is reported, as the exception message.
    if (!idValidationResponse.isValid()) {
      throw new PreSerializationSchemaValidationException(
          idValidationResponse.getErrors()
              .stream()
              .findFirst()
              .orElseThrow()
              .getMessage()
              .toString()
      );
    }
  }

  private OperationResponse handleSchemaValidationErrors(Throwable error) {
    OperationResponse operationResponse = new OperationResponse();
    // When the exception has no message, the cause chain is searched and the first non-null
    // message is used; for example a RuntimeException without message caused by an exception with
    // message boom gives the error boom.
    if (error.getMessage() == null) {
      Throwable throwable = error.getCause();
      while (throwable != null) {
        if (throwable.getMessage() != null) {
          operationResponse.addError(throwable.getMessage());
          break;
        }
        throwable = throwable.getCause();
      }
      // Still valid here means no cause had a message, so a generic error is added to make sure
      // the response always holds at least one error.
      if (operationResponse.isValid()) {
        operationResponse.addError("Schema validation failed with unhandled exception");
      }
      return operationResponse;
    }
    operationResponse.addError(error.getMessage());
    return operationResponse;
  }

  private Pair<SomlSchema, OperationResponse> parseSchema(String schemaYAML) {
    SomlSchema somlSchema;
    try {
      somlSchema = schemaParser.parse(schemaYAML);
    } catch (ValidatingException ve) {
      // Malformed YAML, detected by a ReaderException or YamlParseException anywhere in the cause
      // chain, is rethrown rather than returned, so callers can treat it as a bad request.
      if (hasReaderExceptionAsCause(ve) || hasParserExceptionAsCause(ve)) {
        throw ve;
      }
      LOGGER.error("Schema parsing failed: {}", ve.getMessage());
      return Pair.of(null, ve.getValidationReport());
    } catch (RuntimeException re) {
      LOGGER.error("Schema parsing failed with unhandled exception", re);
      OperationResponse response = handleSchemaValidationErrors(re);
      return Pair.of(null, response);
    }

    // A null right side means parsing succeeded; validation results are added by validateSchema.
    return Pair.of(somlSchema, null);
  }

  private Stream<ConfigOption> mapConfigOptions(Configs schemaConfig, Rbac rbac) {
    // Without a config the shared templates are returned as is, with their default values.
    if (schemaConfig == null) {
      return ENDPOINT_CONFIG_INFO_MAP.values().stream();
    }

    return ENDPOINT_CONFIG_INFO_MAP.entrySet()
        .stream()
        .map(entry -> {
          String key = entry.getKey();
          // Each option is a new instance built from the template, so the setters below change
          // that instance and not the entry held in the shared map.
          ConfigOption option = new ConfigOption(entry.getValue());

          // Language options take their value from the nested language config only when the "lang"
          // entry exists and has that type; otherwise the template value stays.
          if (key.startsWith("lang.") && schemaConfig.containsKey("lang")) {
            Object lang = schemaConfig.get("lang");
            if (lang instanceof SchemaLangConfig langConfig) {
              option.setValue(getLangConfigValue(key, langConfig));
            }

          } else if ("sparqlFederatedServices".equals(key)) {
            // An entry that fails to serialize becomes empty, and the JSON of an empty map is used
            // instead; if even that fails, the template value stays.
            schemaConfig.getSparqlFederatedServices()
                .map(services -> serializeToJson(services, "Error while writing SPARQL Federated Service"))
                .or(() -> Optional.ofNullable(
                    serializeToJson(Map.of(), "Error while writing empty SPARQL Federated Service")
                ))
                .ifPresent(option::setValue);

          } else if ("sparqlFederatedServicesPriority".equals(key)) {
            schemaConfig.getSparqlFederatedServicesPriority()
                .map(this::writeFederatedServicesPriority)
                .ifPresent(option::setValue);

          } else if ("defaultRole".equals(key) && rbac != null && rbac.getRoles() != null) {
            // Only tracked roles are offered. The effective default is the schema's defaultRole,
            // else the template's value, else Default; if it is not among the tracked roles it is
            // put first in the list.
            List<String> list = rbac.getRoles()
                .keySet()
                .stream()
                .filter(rbac.getRoles()::isTracked)
                .collect(Collectors.toList());
            String defaultRole = schemaConfig.getDefaultRole().orElse(Objects.toString(option.getValue(),
                "Default"));
            if (!list.contains(defaultRole)) {
              list.addFirst(defaultRole);
            }
            option.setValues(list);
            option.setValue(defaultRole);

          } else {
            // Any other key takes the schema's value when present and the template default
            // otherwise.
            option.setValue(schemaConfig.getOrDefault(key, option.getValue()));
          }

          return option;
        });
  }

  /**
   * Unknown keys yield null, which clears the option value in mapConfigOptions.
   */
  private Object getLangConfigValue(String key, SchemaLangConfig langConfig) {
    return switch (key) {
      case "lang.fetch" -> langConfig.getFetch();
      case "lang.validate" -> langConfig.getValidate();
      case "lang.implicit" -> langConfig.getImplicit();
      case "lang.defaultNameFetch" ->  langConfig.getDefaultNameFetch();
      case "lang.appendDefaultNameFetch" ->  langConfig.isAppendDefaultNameFetch();
      default -> null;
    };
  }

  private EndpointOptions mapConfigsToEndpointOptions(Configs configs) {
    EndpointOptions options = new EndpointOptions();
    // Keys not listed below are ignored. Values are cast to the types the options expect, so a
    // config value of another type raises ClassCastException.
    configs.forEach((key, value) ->
    {
      switch (key) {
        case "enable_mutations":
          options.setEnableMutations((Boolean) value);
          break;
        case "lang":
          if (value instanceof SchemaLangConfig langConfig) {
            options.setLangFetch(langConfig.getFetch());
            options.setLangValidate(langConfig.getValidate());
            options.setLangImplicit(langConfig.getImplicit());
            options.setLangDefaultNameFetch(langConfig.getDefaultNameFetch());
            options.setLangAppendDefaultNameFetch(langConfig.isAppendDefaultNameFetch());
          }
          break;
        case "queryPfx":
          options.setQueryPrefix((String) value);
          break;
        case "mutationPfx":
          options.setMutationPrefix((String) value);
          break;
        case "includeInferred":
          options.setIncludeInferred((Boolean) value);
          break;
        case "expandOwlSameAs":
          options.setExpandOwlSameAs((Boolean) value);
          break;
        case "disabledChecks":
          options.setDisabledChecks(value);
          break;
        case "defaultRole":
          options.setDefaultRole((String) value);
          break;
        case "exposeSomlInGraphQL":
          options.setExposeSomlInGraphQL((Boolean) value);
          break;
        case "enableCollectionCount":
          options.setEnableCollectionCount((Boolean) value);
          break;
        case "enableTypeCount":
          options.setEnableTypeCount((Boolean) value);
          break;
        case "compactErrorMessages":
          options.setCompactErrorMessages((Boolean) value);
          break;
        case "enableGraphQlExplain":
          options.setEnableGraphQLExplain((Boolean) value);
          break;
        case "sparqlFederatedServices":
          options.setSparqlFederatedServices(writeSparqlFederatedServices(value));
          break;
        case "sparqlFederatedServicesPriority":
          options.setSparqlFederatedServicesPriority(writeFederatedServicesPriority(value));
      }
    });
    return options;
  }

  /**
   * Anything that is not a map gives null, leaving the option unset.
   */
  private String writeSparqlFederatedServices(Object sparqlFederatedServices) {
    if (sparqlFederatedServices instanceof Map<?, ?> services) {
      try {
        return JsonUtils.toString(services);
      } catch (IOException ioe) {
        throw new IllegalArgumentException("Unable to serialize Sparql Federated Services", ioe);
      }
    }

    return null;
  }

  /**
   * A blank or null input gives an empty map, which putIfNotNull then stores, so applying options
   * without federated services writes an empty map under this key.
   */
  private Map<String, String> readSparqlFederatedServices(String sparqlFederatedServices) {
    if (StringUtils.isBlank(sparqlFederatedServices)) {
      return Map.of();
    }

    try {
      Object services = JsonUtils.fromString(sparqlFederatedServices);
      // Only a JSON object is accepted; arrays or scalars raise IllegalArgumentException.
      if (services instanceof Map<?, ?>) {
        return (Map<String, String>) services;
      }
      throw new IllegalArgumentException("Sparql Federated Services is not a JSON Map");
    } catch (IOException ioe) {
      throw new IllegalArgumentException("Unable to parse Sparql Federated Services", ioe);
    }
  }

  /**
   * Accepts either the enum or its code as a string and returns the display label; other types
   * raise IllegalArgumentException.
   */
  private String writeFederatedServicesPriority(Object value) {
    if (value == null) {
      return null;
    }

    SparqlFederatedServicesPriority priority;
    if (value instanceof SparqlFederatedServicesPriority enumType) {
      priority = enumType;
    } else if (value instanceof String) {
      priority = SparqlFederatedServicesPriority.fromCode(value.toString());
    } else {
      throw new IllegalArgumentException("Sparql Federated Services priority format is not supported");
    }

    return switch (priority) {
      case MODEL_FIRST -> ENDPOINT_CONFIGURATIONS;
      case CONFIG_FIRST -> DEPLOYMENT_CONFIGURATIONS;
    };
  }

  private Object readFederatedServicesPriority(String priority) {
    if (priority == null) {
      return null;
    }

    // A display label is mapped to its enum; any other text is treated as an enum code and passed
    // to fromCode. The enum is stored in the config through its string form.
    Object priorityValue = switch (priority) {
      case ENDPOINT_CONFIGURATIONS -> SparqlFederatedServicesPriority.MODEL_FIRST;
      case DEPLOYMENT_CONFIGURATIONS -> SparqlFederatedServicesPriority.CONFIG_FIRST;
      default -> SparqlFederatedServicesPriority.fromCode(priority);
    };

    return priorityValue.toString();
  }

  private void applyEndpointOptions(Configs currentConfig, EndpointOptions configOptions) {
    // Options left null or empty in the request keep the schema's current value, because
    // putIfNotNull skips them; false booleans are still written.
    putIfNotNull("enable_mutations", configOptions.getEnableMutations(), currentConfig);
    applyLangOptions(currentConfig, configOptions);
    putIfNotNull("queryPfx", configOptions.getQueryPrefix(), currentConfig);
    putIfNotNull("mutationPfx", configOptions.getMutationPrefix(), currentConfig);
    putIfNotNull("includeInferred", configOptions.getIncludeInferred(), currentConfig);
    putIfNotNull("expandOwlSameAs", configOptions.getExpandOwlSameAs(), currentConfig);
    putIfNotNull("disabledChecks", configOptions.getDisabledChecks(), currentConfig);
    putIfNotNull("defaultRole", configOptions.getDefaultRole(), currentConfig);
    putIfNotNull("exposeSomlInGraphQL", configOptions.getExposeSomlInGraphQL(), currentConfig);
    putIfNotNull("enableCollectionCount", configOptions.getEnableCollectionCount(), currentConfig);
    putIfNotNull("enableTypeCount", configOptions.getEnableTypeCount(), currentConfig);
    putIfNotNull("compactErrorMessages", configOptions.getCompactErrorMessages(), currentConfig);
    putIfNotNull("enableGraphQlExplain", configOptions.getEnableGraphQLExplain(), currentConfig);
    putIfNotNull("sparqlFederatedServices",
        readSparqlFederatedServices(configOptions.getSparqlFederatedServices()), currentConfig);
    putIfNotNull("sparqlFederatedServicesPriority",
        readFederatedServicesPriority(configOptions.getSparqlFederatedServicesPriority()), currentConfig);
  }

  public GraphQLEndpointReport editEndpoint(String repository, String id, UpdateEndpointRequest updateRequest)
      throws SomlStoreException {
    SomlSchemaStorage storage = getServiceManager().getStorage(repository);
    String somlId = SomlIdManager.INSTANCE.referenceToSomlId(id);

    SchemaEntity schemaEntity = storage.getEntity(somlId)
        .orElseThrow(() -> SomlNotFoundException.notFound(somlId));

    // A rename is requested only when a different id is given; the new id is turned into a storage
    // id and each run of whitespace becomes one underscore.
    boolean isChangeIdRequested = updateRequest.getId() != null && !updateRequest.getId().equals(id);
    if (isChangeIdRequested) {
      String referencedId = SomlIdManager.INSTANCE.referenceToSomlId(updateRequest.getId()).replaceAll("\\s+", "_");
      schemaEntity.overrideSchemaId(referencedId);
      // From here on id holds the requested reference, so the conflict message below names the new
      // id.
      id = updateRequest.getId();
    }
    if (updateRequest.isActive() != null) {
      // Activation of an endpoint with stored errors is refused with HTTP 409; deactivation is
      // always allowed.
      if (schemaEntity.getErrors() > 0 && Boolean.TRUE.equals(updateRequest.isActive())) {
        throw new ResponseStatusException(HttpStatus.CONFLICT,
            String.format("Endpoint '%s' contains errors and cannot be activated", id));
      }
      schemaEntity.setActive(updateRequest.isActive());
    }
    if (updateRequest.getLabel() != null) {
      // Text is trimmed and blank text becomes null, so sending a blank label or description
      // clears it, while null leaves it unchanged.
      schemaEntity.setLabel(StringUtils.trimToNull(updateRequest.getLabel()));
    }
    if (updateRequest.getDescription() != null) {
      schemaEntity.setDescription(StringUtils.trimToNull(updateRequest.getDescription()));
    }

    EndpointOptions endpointOptions = updateRequest.getOptions();
    // Options are applied only when present and non-empty, since applyConfiguration rewrites the
    // YAML.
    if (endpointOptions != null && !endpointOptions.isEmpty()) {
      applyConfiguration(schemaEntity, updateRequest.getOptions());
    }

    // The update is keyed by the old storage id even after a rename; the entity itself carries the
    // new id.
    storage.update(somlId, schemaEntity);

    // Computed with the old id, so it tells whether the endpoint was the default before this edit.
    boolean isSchemaDefault = isSchemaDefault(repository, somlId);
    // A renamed default endpoint stays the default under its new id.
    if (isChangeIdRequested && isSchemaDefault) {
      getServiceManager().setDefaultSchema(repository, schemaEntity.getSchemaId());
    }

    // TRUE makes this endpoint the default; FALSE clears the default only if it was this endpoint;
    // null leaves the default unchanged.
    if (updateRequest.isDefault() != null) {
      if (Boolean.TRUE.equals(updateRequest.isDefault())) {
        getServiceManager().setDefaultSchema(repository, schemaEntity.getSchemaId());
      } else if (isSchemaDefault) {
        getServiceManager().setDefaultSchema(repository, null);
      }
    }

    // The entity is read back under its current id, which is the new one after a rename.
    return createDetailedEndpoint(repository, storage.getEntity(schemaEntity.getSchemaId())
        .orElseThrow(() -> SomlNotFoundException.notFound(schemaEntity.getSchemaId())),
        GraphQLEndpointReport::new);
  }

  public byte[] exportAllSchemasAsZip(String targetRepo) throws UnreachableStoreException {
    Map<String, byte[]> schemas = getAllSchemas(targetRepo);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    // The zip stream is closed by try-with-resources before toByteArray is called, which is needed
    // for the archive to be complete. Entries follow HashMap order, not storage order.
    try (ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)) {
      for (Map.Entry<String, byte[]> entry : schemas.entrySet()) {
        // Each entry is named after the endpoint reference; for example reference foo becomes
        // foo.yaml.
        ZipEntry zipEntry = new ZipEntry(toYamlFilename(entry.getKey()));
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(entry.getValue());
        zipOutputStream.closeEntry();
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to create ZIP file", e);
    }

    return byteArrayOutputStream.toByteArray();
  }

  private Map<String, byte[]> getAllSchemas(String targetRepo) throws UnreachableStoreException {
    Map<String, byte[]> schemasAsYaml = new HashMap<>();
    SomlSchemaStorage storage = getServiceManager().getStorage(targetRepo);

    storage.getAll().forEach(schemaEntity -> {
      // Keys are public references, not storage ids, so the zip entry names match what clients use
      // to address endpoints.
      String id = SomlIdManager.INSTANCE.somlIdToReference(schemaEntity.getSchemaId());
      schemasAsYaml.put(id, schemaEntity.getOriginalDefinition().getBytes(StandardCharsets.UTF_8));
    });

    return schemasAsYaml;
  }

  public byte[] exportSchemaAsYaml(String targetRepo, String id) throws IOException {
    SomlSchemaStorage storage = getServiceManager().getStorage(targetRepo);

    // The original YAML is exported byte for byte as UTF-8, not a re-serialized form; a missing
    // endpoint raises SomlNotFoundException.
    return storage.getEntity(SomlIdManager.INSTANCE.referenceToSomlId(id))
        .orElseThrow(() -> SomlNotFoundException.notFound(id))
        .getOriginalDefinition()
        .getBytes(StandardCharsets.UTF_8);
  }

  public static String toYamlFilename(String endpointId) {
    return endpointId + ".yaml";
  }

  private void applyLangOptions(Configs currentConfig, EndpointOptions configOptions) {
    // The "lang" entry is created only if at least one language option is given; each field is
    // then set only when given, leaving the others unchanged.
    if (StringUtils.isNotEmpty(configOptions.getLangFetch()) ||
        StringUtils.isNotEmpty(configOptions.getLangValidate()) ||
        StringUtils.isNotEmpty(configOptions.getLangImplicit()) ||
        StringUtils.isNotEmpty(configOptions.getLangDefaultNameFetch()) ||
        configOptions.getLangAppendDefaultNameFetch() != null) {
      // An existing "lang" entry is reused, so it must already be a SchemaLangConfig or the cast
      // fails.
      SchemaLangConfig lang = (SchemaLangConfig) currentConfig.computeIfAbsent("lang", k -> new SchemaLangConfig());
      if (StringUtils.isNotEmpty(configOptions.getLangFetch())) {
        lang.setFetch(configOptions.getLangFetch());
      }

      if (StringUtils.isNotEmpty(configOptions.getLangValidate())) {
        lang.setValidate(configOptions.getLangValidate());
      }

      if (StringUtils.isNotEmpty(configOptions.getLangImplicit())) {
        lang.setImplicit(configOptions.getLangImplicit());
      }

      if (StringUtils.isNotEmpty(configOptions.getLangDefaultNameFetch())) {
        lang.setDefaultNameFetch(configOptions.getLangDefaultNameFetch());
      }

      if (configOptions.getLangAppendDefaultNameFetch() != null) {
        // The boolean is stored through its text form, true or false.
        lang.setAppendDefaultNameFetch(String.valueOf(configOptions.getLangAppendDefaultNameFetch()));
      }
    }
  }

  private void putIfNotNull(String key, Object value, Configs currentConfig) {
    // Null values and empty strings are skipped; every other value, including false and empty
    // collections, is written.
    if (value != null) {
      if (value instanceof String str) {
        if (StringUtils.isNotEmpty(str)) {
          currentConfig.put(key, value);
        }
      } else {
        currentConfig.put(key, value);
      }
    }
  }

  public ImportResponse importYamlSchema(String targetRepo, String fileName, String schemaAsString,
                                             Consumer<SchemaEntity> entityUpdater) {

    ImportResponse importResponse = new ImportResponse();
    importResponse.setFilename(fileName);

    try {
      // Uploaded YAML is stored through the same path as other endpoints, with creation type
      // UPLOAD; the caller's updater runs before storing.
      GraphQLEndpointReport createReport = createOrUpdateSchema(targetRepo, schemaAsString,
          entityUpdater, EndpointCreationType.UPLOAD);
      importResponse.setId(createReport.getId());
      importResponse.setStatus(ImportResponse.ImportStatus.SUCCESS);
      importResponse.setStatusMessage(String.format(SUCCESSFUL_IMPORT_MESSAGE, createReport.getId()));
      importResponse.setMessages(createReport.getMessages());
    } catch (ValidatingException ex) {
      // Unreadable YAML and id errors anywhere in the cause chain end the request with HTTP 400;
      // other validation failures produce a FAIL response carrying the warnings and errors.
      if (hasReaderExceptionAsCause(ex) || hasPreSerializationException(ex)) {
        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
      }

      importResponse.setStatus(ImportResponse.ImportStatus.FAIL);
      importResponse.setStatusMessage(String.format(FAILED_PROCESSING_MESSAGE, fileName));

      List<String> warnings = ex.getWarningMessages(ResponseMapper.toWarningResponse())
          .stream()
          .map(BaseResponse::getMessage)
          .toList();
      List<String> errors = ex.getErrorMessages(ResponseMapper.toErrorResponse())
          .stream()
          .map(BaseResponse::getMessage)
          .toList();

      importResponse.setMessages(new ValidationMessages(warnings, errors));
    }
    // Exceptions other than ValidatingException are not caught here and reach the caller.
    return importResponse;
  }

  public GraphQLEndpointReport validateGraphQLSchema(String schemaAsYaml) {
    Pair<SomlSchema, OperationResponse> responsePair = validateSchema(schemaAsYaml);

    // Binding to the repository is checked only for a schema that parsed.
    if (responsePair.getLeft() != null) {
      getServiceManager().validateSchemaBinding(responsePair.getLeft());
    }

    SomlSchema somlSchema = getNonNullSchema(responsePair.getLeft(), schemaAsYaml);
    // The entity is built only to produce a report and is never stored; a null creation type and a
    // null repository leave it unmarked as default.
    SchemaEntity schemaEntity = SchemaEntity.createSchemaEntity(schemaAsYaml, somlSchema, responsePair.getRight(), null);

    return createDetailedEndpoint(null, schemaEntity, GraphQLEndpointReport::new);
  }

  private SomlSchema getNonNullSchema(SomlSchema parsedSchema, String schemaYaml) {
    if (parsedSchema != null) {
      return parsedSchema;
    }

    // When the YAML cannot be parsed, its id is still extracted if possible, otherwise a random id
    // under /soml/ is generated, and a schema holding only that id is returned.
    String id = SomlSchemaParser.getId(schemaYaml);
    if (id == null) {
      id = "/soml/" + UUID.randomUUID();
    }

    return schemaParser.parse("id: " + id);
  }

  public ValidationJob validateSchema(String repository, Set<String> validations, String schemaId, String fetchTasks,
                                      Set<String> types, Set<String> properties, Long limit, Long offset,
                                      Integer timeout) throws UnreachableStoreException {
    // Unknown step names are rejected before any storage access.
    validateValidationSteps(validations);
    String somlId = SomlIdManager.INSTANCE.referenceToSomlId(schemaId);
    String schema = getServiceManager().getStorage(repository).get(somlId)
        .orElseThrow(() -> ResourceNotFoundException.somlNotFound(schemaId));

    ImmediateValidation immediateValidation =
        new ImmediateValidation(getServiceManager().getValidationManager(repository));

    // Only the exact value failed restricts results to failed tasks; any other value, including
    // null, returns all.
    boolean failedOnly = "failed".equals(fetchTasks);
    // Defaults apply when values are null: limit 1000, offset 0, and a timeout of 300 seconds,
    // passed on as 300000 milliseconds.
    return immediateValidation.validateBlocking(
        schemaParser.parse(schema),
        types,
        properties,
        validations,
        failedOnly,
        Objects.requireNonNullElse(limit, 1000L),
        Objects.requireNonNullElse(offset, 0L),
        repository,
        TimeUnit.SECONDS.toMillis(Objects.requireNonNullElse(timeout, 300)));
  }

  public void ensureEndpointIsActive(String repositoryId, String schemaId) {
    String somlId;
    // An empty schema id means the repository's default endpoint; if there is none,
    // ResourceNotFoundException is raised.
    if (StringUtils.isNotEmpty(schemaId)) {
      somlId = SomlIdManager.INSTANCE.referenceToSomlId(schemaId);
    } else {
      somlId = getServiceManager()
          .getDefaultSchemaId(repositoryId)
          .orElseThrow(() -> new ResourceNotFoundException(repositoryId, "Default endpoint for repository",
              ErrorCode.MISSING_SOML));
    }
    // An inactive endpoint gives HTTP 400 with its storage id in the message.
    if (!getServiceManager().isEndpointActive(repositoryId, somlId)) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
          String.format("Endpoint '%s' is not active", somlId));
    }
  }

  public void incrementSuccessfulQueryStatistics(String repositoryId, boolean isMutation) {
    GraphQL graphQLStatistics = getGraphQlStatisticsPerRepo(repositoryId);
    // Nothing is counted when statistics are unavailable or disabled for the repository.
    if (graphQLStatistics != null) {
      if (isMutation) {
        graphQLStatistics.incrementSuccessfulWrites();
      } else {
        graphQLStatistics.incrementSuccessfulReads();
      }
    }

  }

  public void incrementFailedQueryStatistics(String repositoryId, boolean isMutation) {
    GraphQL graphQLStatistics = getGraphQlStatisticsPerRepo(repositoryId);
    if (graphQLStatistics != null) {
      if (isMutation) {
        graphQLStatistics.incrementFailedWrites();
      } else {
        graphQLStatistics.incrementFailedReads();
      }
    }
  }

  private GraphQL getGraphQlStatisticsPerRepo(String repositoryId) {
    SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
    if (semanticLocation == null) {
      return null;
    }
    RepositoryManager repositoryManager = semanticLocation.sesameManager();
    Repository repo = repositoryManager.getRepository(repositoryId);
    // Statistics exist only for a MonitorRepository whose OWLIM sail is present and has statistics
    // enabled; every other case returns null.
    if (repo instanceof MonitorRepository monitorRepository) {
      OwlimSchemaRepository owlim = monitorRepository.getOwlimSail();
      if (owlim == null) {
        return null;
      }
      StatisticsListener statistics = owlim.getStatistics();
      if (statistics != null && statistics.areStatisticsEnabled()) {
        return statistics.getRepositoryStatistics().getOperations().getGraphQL();
      }
      return null;
    }
    return null;
  }

  private boolean isSchemaDefault(String repository, String somlId) {
    // False when the repository has no default endpoint; otherwise the stored default id must
    // equal the given storage id.
    return getServiceManager().getDefaultSchemaId(repository).filter(Predicate.isEqual(somlId)).isPresent();
  }

  private void validateValidationSteps(Set<String> validations) {
    if (CollectionUtils.isNotEmpty(validations)) {
      // Unknown names are joined with quotes around each; with none the result is just the two
      // quote characters, which the check below treats as no error. For example unknown steps a
      // and b give 'a', 'b'.
      String invalidValidationSteps = validations.stream().filter(validation -> ValidationSteps.getStep(validation) == null)
        .collect(Collectors.joining("', '", "'", "'"));
      if (!"''".equals(invalidValidationSteps)) {
        throw new BadRequestException("Unknown validation step/s: " + invalidValidationSteps + ". Supported validations are: "
          + String.join(", ", ValidationSteps.getAvailable()), ErrorCode.INVALID_HEADER_VALUE);
      }
    }
  }

    private boolean hasReaderExceptionAsCause(Throwable throwable) {
    // The chain walk includes the throwable itself; the two methods below follow the same pattern
    // for other exception types.
    while (throwable != null) {
      if (throwable instanceof ReaderException) {
        return true;
      }
      throwable = throwable.getCause();
    }
    return false;
  }

  private boolean hasParserExceptionAsCause(Throwable throwable) {
    while (throwable != null) {
      if (throwable instanceof YamlParseException) {
        return true;
      }
      throwable = throwable.getCause();
    }
    return false;
  }

  private boolean hasPreSerializationException(Throwable throwable) {
    while (throwable != null) {
      if (throwable instanceof PreSerializationSchemaValidationException) {
        return true;
      }
      throwable = throwable.getCause();
    }
    return false;
  }

  private String serializeToJson(Object data, String errorMessage) {
    try {
      // A serialization failure is logged as a warning with the given message and returns null,
      // which callers treat as no value.
      return JsonUtils.toString(data);
    } catch (IOException e) {
      LOGGER.warn(errorMessage, e);
      return null;
    }
  }


  /**
   * Bridges the HTTP request's authenticated user into the RBAC layer of the service manager;
   * installed in createServiceManager.
   */
  private static class GraphDB2SemanticObjectsSecurityContext implements com.zenvatra.rbac.SecurityContext {

    @Nullable
    @Override
    public String getUsername() {
      return GraphDBHTTPContext.getAuthenticatedUser().getUsername();
    }

    @Nullable
    @Override
    public <T> T getClaimValue(String claim, Class<T> valueType) {
      // No claims are read from the user, so every claim lookup returns null.
      return null;
    }

    @Nonnull
    @Override
    public Stream<String> getAuthorities() {
      return GraphDBHTTPContext.getAuthenticatedUser().getRoles();
    }

    @Override
    public boolean isAdmin() {
      // Admin rights here mean manager or admin access as decided by SecurityUtils.
      return SecurityUtils.hasManagerOrAdminAccess();
    }
  }
}
