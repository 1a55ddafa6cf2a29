package com.lorlalor.radyokulesi.host;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.JUnitCore;

/**
 * What `mvn exec:java` runs: AppHost in a JVM whose wall clock the host can move, as a phone's
 * clock moves while it lies unused. The device clock (src/test/c/device-clock.c, built here with
 * gcc and preloaded) adds the offset that AppHost writes to the file named by radyokulesi.clock;
 * without gcc the wall clock only runs in real time, and AppHost runs in this JVM.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        File shim = new File("target/device-clock.so");
        File clock = new File("target/device-clock");
        if (System.getProperty("radyokulesi.clock") != null || !built(shim)) {
            JUnitCore.main(AppHost.class.getName());
            return;
        }
        Files.write(clock.toPath(), new byte[Long.BYTES]); // no offset yet
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath()));
        for (String name : System.getProperties().stringPropertyNames())
            if (name.startsWith("robolectric.") || name.startsWith("radyokulesi.") || name.equals("maven.repo.local"))
                command.add("-D" + name + "=" + System.getProperty(name));
        command.addAll(List.of("-Dradyokulesi.clock=" + clock.getAbsolutePath(), JUnitCore.class.getName(), AppHost.class.getName()));
        ProcessBuilder child = new ProcessBuilder(command).inheritIO();
        child.environment().put("LD_PRELOAD", shim.getAbsolutePath());
        child.environment().put("RADYOKULESI_CLOCK", clock.getAbsolutePath());
        Process host = child.start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::destroy)); // Maven stopped: the host goes too
        System.exit(host.waitFor());
    }

    private static boolean built(File shim) throws InterruptedException {
        try {
            return new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-o", shim.getPath(), "src/test/c/device-clock.c", "-ldl")
                    .inheritIO().start().waitFor() == 0;
        } catch (java.io.IOException e) { // no gcc
            return false;
        }
    }

    /** The class path exec:java gave this class, for the JVM that runs the host. */
    private static String classPath() {
        List<String> entries = new ArrayList<>();
        for (URL url : ((URLClassLoader) Start.class.getClassLoader()).getURLs()) entries.add(url.getPath());
        return String.join(File.pathSeparator, entries);
    }
}
