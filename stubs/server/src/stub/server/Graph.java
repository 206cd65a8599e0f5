package stub.server;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLError;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerResult;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.language.InterfaceTypeDefinition;
import graphql.language.UnionTypeDefinition;
import graphql.schema.GraphQLSchema;
import graphql.schema.TypeResolver;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * GraphQL at /graphql: the app's own schema (src/main/graphql/schema/*.graphqls), executed by
 * graphql-java with the data fetchers that the parts register. A fetcher refuses a call by
 * throwing GraphError, which reaches the app with extensions.category.
 */
public final class Graph {
    public static final Path SCHEMA = Paths.get("src/main/graphql/schema");

    private final Store store;
    @SuppressWarnings("rawtypes")
    private final Map<String, Map<String, DataFetcher>> fetchers = new HashMap<>();
    private volatile GraphQL graphQL;

    Graph(Store store) {
        this.store = store;
    }

    /** Registers the fetcher of type.field, e.g. ("Query", "productSales"). */
    public void field(String type, String field, DataFetcher<?> fetcher) {
        fetchers.computeIfAbsent(type, t -> new HashMap<>()).put(field, fetcher);
        graphQL = null;
    }

    public static Map<String, Object> user(DataFetchingEnvironment env) {
        return env.getGraphQlContext().get("user");
    }

    /** The signed-in caller, or an authentication error. */
    public static Map<String, Object> requireUser(DataFetchingEnvironment env) {
        Map<String, Object> user = user(env);
        if (user == null) {
            throw new GraphError("authentication", "You need to log in again.");
        }
        return user;
    }

    Map<String, Object> execute(String body, Map<String, Object> user) {
        Map<String, Object> request = Store.GSON.fromJson(body, Map.class);
        @SuppressWarnings("unchecked")
        Map<String, Object> variables = request.get("variables") instanceof Map
                ? (Map<String, Object>) request.get("variables") : new HashMap<>();
        Map<String, Object> context = new HashMap<>();
        if (user != null) context.put("user", user);
        ExecutionInput input = ExecutionInput.newExecutionInput()
                .query((String) request.get("query"))
                .operationName((String) request.get("operationName"))
                .variables(variables)
                .graphQLContext(context)
                .build();
        ExecutionResult result = graphQL().execute(input);
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> errors = new ArrayList<>();
        for (GraphQLError error : result.getErrors()) {
            Map<String, Object> spec = error.toSpecification();
            Map<String, Object> extensions = new LinkedHashMap<>();
            if (error.getExtensions() != null) extensions.putAll(error.getExtensions());
            extensions.putIfAbsent("category", "graphql");
            spec.put("extensions", extensions);
            errors.add(spec);
        }
        if (!errors.isEmpty()) out.put("errors", errors);
        out.put("data", result.getData());
        return out;
    }

    private GraphQL graphQL() {
        GraphQL current = graphQL;
        if (current == null) {
            TypeDefinitionRegistry registry = registry();
            RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring();
            // Rows of an interface or union type name their concrete type under __typename.
            TypeResolver byTypename = env -> env.getSchema().getObjectType(
                    String.valueOf(((Map<?, ?>) env.getObject()).get("__typename")));
            Set<String> abstractTypes = new HashSet<>();
            registry.getTypes(InterfaceTypeDefinition.class).forEach(t -> abstractTypes.add(t.getName()));
            registry.getTypes(UnionTypeDefinition.class).forEach(t -> abstractTypes.add(t.getName()));
            Set<String> types = new HashSet<>(fetchers.keySet());
            types.addAll(abstractTypes);
            for (String type : types) {
                wiring.type(type, builder -> {
                    if (fetchers.containsKey(type)) builder.dataFetchers(fetchers.get(type));
                    return abstractTypes.contains(type) ? builder.typeResolver(byTypename) : builder;
                });
            }
            GraphQLSchema schema = new SchemaGenerator().makeExecutableSchema(registry, wiring.build());
            current = GraphQL.newGraphQL(schema).defaultDataFetcherExceptionHandler(new Errors()).build();
            graphQL = current;
        }
        return current;
    }

    private static TypeDefinitionRegistry registry() {
        try (Stream<Path> files = Files.list(SCHEMA)) {
            String sdl = files.filter(p -> p.toString().endsWith(".graphqls")).sorted()
                    .map(p -> {
                        try {
                            return Files.readString(p, StandardCharsets.UTF_8);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }).collect(Collectors.joining("\n"));
            return new SchemaParser().parse(sdl);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A refused GraphQL call; category and extra fields go out in the error's extensions. */
    public static final class GraphError extends RuntimeException {
        final Map<String, Object> extensions = new LinkedHashMap<>();

        public GraphError(String category, String message) {
            super(message);
            extensions.put("category", category);
        }

        public GraphError with(String key, Object value) {
            extensions.put(key, value);
            return this;
        }
    }

    private static final class Errors implements DataFetcherExceptionHandler {
        @Override
        public CompletableFuture<DataFetcherExceptionHandlerResult> handleException(
                graphql.execution.DataFetcherExceptionHandlerParameters parameters) {
            Throwable e = parameters.getException();
            Map<String, Object> extensions = e instanceof GraphError
                    ? ((GraphError) e).extensions : Map.of("category", "internal");
            GraphQLError error = GraphqlErrorBuilder.newError(parameters.getDataFetchingEnvironment())
                    .message(e instanceof GraphError ? e.getMessage() : String.valueOf(e))
                    .extensions(extensions)
                    .build();
            return CompletableFuture.completedFuture(
                    DataFetcherExceptionHandlerResult.newResult().error(error).build());
        }
    }
}
