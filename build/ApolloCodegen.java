/*
 * Generates Java models for the app's GraphQL operations with the Apollo compiler, and skips all
 * work while a stamp file in the output folder is newer than everything under the GraphQL folder.
 * The .graphql documents are collected in sorted order. The schema parts are joined into one
 * schema file beside the output folder. The output folder is wiped before the compiler writes to
 * it. The stamp is written only after the compiler returns, so a failed run leaves no stamp and
 * the next run starts over.
 */
import com.apollographql.apollo.compiler.GraphQLCompiler;
import com.apollographql.apollo.compiler.NullableValueType;
import com.apollographql.apollo.compiler.OperationIdGenerator;
import com.apollographql.apollo.compiler.OperationOutputGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs Apollo Android 2.5.9's compiler over src/main/graphql: the schema is the files in
 * schema/ joined in name order, the documents are the .graphql files; Java models, semantic
 * naming (query ProductSales gives ProductSalesQuery), package prilatia.net.optixapp. Run by the
 * build:
 * java -cp (apollo-compiler) build/ApolloCodegen.java (graphql folder) (output folder)
 */
public class ApolloCodegen {
    public static void main(String[] args) throws IOException {
        // args[0] is the GraphQL folder and args[1] the output folder; with fewer arguments this
        // throws before anything is touched.
        File root = new File(args[0]);
        File out = new File(args[1]);
        Set<File> documents;
        try (Stream<Path> files = Files.walk(root.toPath())) {
            // Schema parts end in .graphqls and so fail this suffix test; the TreeSet gives the
            // compiler the documents in a stable path order.
            documents = files.filter(p -> p.toString().endsWith(".graphql"))
                    .map(Path::toFile).collect(Collectors.toCollection(java.util.TreeSet::new));
        }
        File stamp = new File(out, ".done");
        // The stamp lives in the output folder, so its own time is not part of newest(root); an
        // edit that is only as new as the stamp still reruns, because the test is strictly
        // greater.
        if (stamp.exists() && stamp.lastModified() > newest(root)) {
            return;
        }
        // Wiping first leaves no classes behind for operations whose files were removed.
        deleteTree(out);
        out.mkdirs();
        // The joined schema sits in the output folder's parent, so deleteTree does not remove it
        // on the next run.
        File schema = new File(out.getParentFile(), "schema.graphqls");
        try (Stream<Path> parts = Files.list(root.toPath().resolve("schema"))) {
            StringBuilder sdl = new StringBuilder();
            // Parts are read in name order, and each is followed by a newline, so a part without a
            // final newline cannot run into the next.
            for (Path part : parts.filter(p -> p.toString().endsWith(".graphqls")).sorted().collect(Collectors.toList())) {
                sdl.append(Files.readString(part)).append('\n');
            }
            Files.writeString(schema.toPath(), sdl);
        }
        GraphQLCompiler.Arguments arguments = new GraphQLCompiler.Arguments(
                List.of(root), documents, schema, out,
                Collections.emptyList(), "app", root, new File(out.getParentFile(), "graphql-metadata.json"), false, Collections.emptySet(), null,
                new OperationOutputGenerator.DefaultOperationOuputGenerator(new OperationIdGenerator.Sha256()),
                "prilatia.net.optixapp", false, Collections.emptyMap(),
                true, false, false, false, null, false, Collections.emptySet(),
                NullableValueType.ANNOTATED, false, false, false, false);
        new GraphQLCompiler().write(arguments);
        Files.writeString(stamp.toPath(), "");
    }

    /**
     * Files.walk includes root itself and every folder below it, so folder times count as well as
     * file times.
     */
    private static long newest(File root) throws IOException {
        try (Stream<Path> files = Files.walk(root.toPath())) {
            return files.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    private static void deleteTree(File dir) throws IOException {
        if (!dir.exists()) return;
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // In reverse path order each child comes before its parent folder, so every folder is
            // already empty when Files.delete reaches it.
            for (Path p : files.sorted(Collections.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}
