package com.lorlalor.radyokulesi.host;

import android.content.Context;

import com.lorlalor.radyokulesi.manager.RKApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * RKApplication on the start's phone, which keeps the app's data between launches: with
 * radyokulesi.appdata naming a folder, the data that the last run left there is in place before
 * anything of the app reads it, and keep() leaves this run's data there for the next.
 */
public class NextLaunchApplication extends RKApplication {
    private static final String SAVED = System.getProperty("radyokulesi.appdata");

    @Override
    protected void attachBaseContext(Context base) {
        if (SAVED != null && Files.isDirectory(Paths.get(SAVED))) copy(Paths.get(SAVED), base.getDataDir().toPath());
        super.attachBaseContext(base);
    }

    /** Leaves the app's data for the next launch, once its settings are written. */
    public void keep() {
        if (SAVED == null) return;
        android.app.QueuedWork.waitToFinish();
        copy(getDataDir().toPath(), Paths.get(SAVED));
    }

    /** Makes {@code to} a copy of {@code from}. */
    private static void copy(Path from, Path to) {
        try {
            if (Files.exists(to))
                try (Stream<Path> old = Files.walk(to)) {
                    for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
                }
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator)
                    Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
