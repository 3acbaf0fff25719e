package com.evrorex;

import com.evrorex.stubs.StandInServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The stand-in server's sample data as the tests serve it: the data itself, or a temp copy a test has changed. */
public final class SampleData {
    public static final Path DIR = Paths.get(System.getProperty("standin.data", "stubs/server/data")).toAbsolutePath();
    private static final ObjectMapper JSON = new ObjectMapper();

    private SampleData() {}

    /** A temp copy of the sample data, for a test to change and serve. */
    public static Path copy() {
        try {
            Path copy = Files.createTempDirectory("evrx");
            try (Stream<Path> files = Files.walk(DIR)) {
                for (Path from : (Iterable<Path>) files::iterator) {
                    Path to = copy.resolve(DIR.relativize(from).toString());
                    if (Files.isDirectory(from)) Files.createDirectories(to);
                    else Files.copy(from, to);
                }
            }
            return copy;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves a copy whose JSON file of the sample app (config.json or parts/*.json) edit has changed; returns the copy. */
    public static Path serveChanged(String file, Consumer<ObjectNode> edit) {
        Path copy = copy();
        try {
            Path json = copy.resolve("EVRX0033").resolve(file);
            ObjectNode node = (ObjectNode) JSON.readTree(json.toFile());
            edit.accept(node);
            JSON.writeValue(json.toFile(), node);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInServer.start(copy);
        return copy;
    }

    /** Serves the sample data itself again. */
    public static void restore() {
        StandInServer.start(DIR);
    }
}
