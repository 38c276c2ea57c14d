package com.example.novatalk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts and stops the stand-in server (stubs/) in this JVM. It is loaded through the system class
 * loader, outside Robolectric's sandbox, so the app reaches it only over loopback, as on a device.
 */
final class Stub {
    static Path data;
    private static Object server;

    static void start() {
        start("1.0.0");
    }

    static void start(String minAppVersion) {
        stop();
        try {
            data = Files.createTempFile("novatalk-data", ".json");
            data.toFile().deleteOnExit();
            Files.copy(Paths.get("stubs/data/novatalk-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
            Class<?> type = Class.forName("com.example.novatalk.stub.StubServer", true,
                    ClassLoader.getSystemClassLoader());
            server = type.getMethod("start", String.class, String.class).invoke(null, data.toString(), minAppVersion);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    static void stop() {
        if (server != null) {
            try {
                server.getClass().getMethod("stop").invoke(server);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server = null;
        }
    }
}
