// Build step run by exec-maven-plugin (generate-sources): puts the AARs' classes on the class paths, rewrites the
// libraries' res for Debian's aapt (aapt1, framework-res API 29), runs aapt to make R.java and the resources APK,
// and writes the test_config.properties that Robolectric reads.
// Usage: java build/AndroidResources.java <project dir> <target dir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Everything runs from main in one pass; the static macro and shim-attribute tables fill while
 * main AARs are unpacked and are read back by rewrite and writeShim, so they only hold data on a
 * fresh run.
 */
public class AndroidResources {
    /**
     * Environment overrides let another aapt binary or framework package be used without editing
     * the build; both are read once, at class load.
     */
    static final String AAPT = System.getenv().getOrDefault("AAPT", "aapt");
    static final String FRAMEWORK = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES",
            "/usr/share/android-framework-res/framework-res.apk");
    /**
     * Resource folders with a -vN qualifier above this level are skipped while unpacking; with
     * -Dandroid.aapt.maxApi=30, values-v30 is kept but values-v31 is still dropped.
     */
    static final int MAX_API = Integer.getInteger("android.aapt.maxApi", 29);

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        Path aarDir = target.resolve("aar");
        List<Path> main = readList(aarDir.resolve("main.txt"));
        List<Path> test = readList(aarDir.resolve("test.txt"));
        // An AAR on both lists is unpacked only once, into the main classes.
        test.removeAll(main);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = aarDir.resolve("res");
        Path stamp = aarDir.resolve("unpacked.stamp");
        // The stamp holds path, size and modification time of every AAR, one per line; any change
        // to either list or to a file makes the text differ and forces a full unpack.
        String stampText = Stream.concat(main.stream(), test.stream())
                .map(p -> p + " " + p.toFile().length() + " " + p.toFile().lastModified()).collect(Collectors.joining("\n"));
        boolean fresh = !Files.exists(stamp) || !Files.readString(stamp).equals(stampText)
                || !Files.isDirectory(classes) || !Files.isDirectory(testClasses);
        Set<String> frameworkAttrs = null;
        List<String[]> libs = new ArrayList<>(); // {res dir, package}
        Set<String> rPackages = new TreeSet<>();
        if (fresh) {
            // Old rewritten res is removed first, so resources from an AAR no longer listed cannot
            // reach aapt.
            deleteTree(resRoot);
            Files.createDirectories(classes);
            Files.createDirectories(testClasses);
            // The framework attribute names decide which android: attributes the rewrite keeps;
            // fetching them costs an aapt dump, so it only happens on a fresh unpack.
            frameworkAttrs = frameworkAttrs();
            Set<String> rRefs = new TreeSet<>();
            for (Path aar : main) unpack(aar, classes, resRoot, frameworkAttrs, rRefs, libs);
            // Test AARs only have their classes copied: null resRoot, fw and libs skip their res
            // and library entry, but their R references still go into rRefs.
            for (Path aar : test) unpack(aar, testClasses, null, null, rRefs, null);
            // A library package gets an R class only when some copied class refers to its R$ inner
            // classes; for package a.b the slash form a/b is looked up.
            for (String[] lib : libs) if (rRefs.contains(lib[1].replace('.', '/'))) rPackages.add(lib[1]);
            // writeShim must follow every main unpack, since rewrite is what fills SHIM_ATTRS.
            writeShim(resRoot);
            List<String> libLines = libs.stream().map(l -> l[0] + " " + l[1]).collect(Collectors.toList());
            // libs.txt and r-packages.txt let a later run with an unchanged stamp rebuild libs and
            // rPackages without unpacking again.
            Files.write(aarDir.resolve("libs.txt"), libLines);
            Files.write(aarDir.resolve("r-packages.txt"), rPackages);
            // The stamp is written last, so a run that fails partway leaves no matching stamp and
            // the next run unpacks again.
            Files.writeString(stamp, stampText);
        } else {
            // Each line is the res folder and the package, split on the space that joined them
            // when written.
            for (String l : Files.readAllLines(aarDir.resolve("libs.txt"))) libs.add(l.split(" "));
            rPackages.addAll(Files.readAllLines(aarDir.resolve("r-packages.txt")));
        }
        Path manifest = project.resolve("src/main/AndroidManifest.xml"), res = project.resolve("src/main/res");
        Path apk = target.resolve("resources.ap_"), rDir = target.resolve("generated-sources/r");
        // aapt reruns when the app's res or manifest, or the unpack recorded by the stamp's time,
        // is newer than the resources APK.
        long newest = Math.max(newest(res), Math.max(newest(manifest), stamp.toFile().lastModified()));
        if (fresh || !Files.exists(apk) || apk.toFile().lastModified() < newest || !Files.isDirectory(rDir)) {
            // Clearing the R folder drops R.java files for packages no longer in --extra-packages.
            deleteTree(rDir);
            Files.createDirectories(rDir);
            // -m makes package folders under -J; --auto-add-overlay lets later -S folders add
            // resources rather than only override; --no-crunch skips PNG processing.
            List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "--no-crunch", "--auto-add-overlay", "-m",
                    "-J", rDir.toString(), "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString()));
            // The -S order is the app's res, then each library, then the shim; aapt gives the
            // leftmost folder precedence on a clash.
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
            for (String[] lib : libs) { cmd.add("-S"); cmd.add(lib[0]); }
            cmd.add("-S");
            cmd.add(resRoot.resolve("_shim/res").toString());
            // --extra-packages makes aapt write the same R class under each listed library
            // package, colon-separated.
            if (!rPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", rPackages)); }
            // The exact command is saved so an aapt run can be repeated by hand.
            Files.writeString(aarDir.resolve("aapt-command.txt"), String.join(" ", cmd));
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            // Deleting the APK on failure keeps its timestamp from marking the next run as up to
            // date.
            if (p.waitFor() != 0) { Files.deleteIfExists(apk); throw new IllegalStateException("aapt failed"); }
            try (Stream<Path> s = Files.walk(rDir)) {
                for (Path f : s.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                    // Block comments and then blank lines are stripped from each generated file;
                    // (?s) lets a comment span lines and (?m) makes ^ match at every line start.
                    String src = Files.readString(f).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*\n", "");
                    Files.writeString(f, src);
                }
            }
        }
        // Written on every run, even when aapt was skipped, under test-classes so it sits on the
        // test class path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + manifestPackage(manifest) + "\n");
    }

    /**
     * Entries are split on the platform path separator, trimmed and blanks dropped; a missing file
     * gives an empty list, meaning no AARs.
     */
    static List<Path> readList(Path f) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(f)) return out;
        for (String s : Files.readString(f).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s.trim()));
        return out;
    }

    /**
     * Latest modification time of a file or of anything under a folder; 0 for a missing path, so a
     * project without res never forces a rebuild.
     */
    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts a/b/c before a/b, so each folder is already empty when deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." anywhere in the text; empty when there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    static Set<String> frameworkAttrs() throws Exception {
        // stderr is merged into the read stream so the dump cannot stall on a full error pipe; the
        // set holds whatever names were read.
        Process p = new ProcessBuilder(AAPT, "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> out = new HashSet<>();
        // Picks the name after android:attr/ on each spec resource line of the dump.
        Pattern attr = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = attr.matcher(line);
                if (m.find()) out.add(m.group(1));
            }
        }
        p.waitFor();
        return out;
    }

    /** Copies the AAR's classes into {@code classes}, its rewritten res into resRoot/<name>/res (main AARs only). */
    static void unpack(Path aar, Path classes, Path resRoot, Set<String> fw, Set<String> rRefs, List<String[]> libs) throws IOException {
        // The file name without .aar gives each library its own folder under resRoot.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        String pkg = null;
        Path libRes = resRoot == null ? null : resRoot.resolve(name).resolve("res");
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) { // macros first: layouts may use them before values define them
                // Only main AARs collect macros, and only from values XML; MACROS is shared, so a
                // name from an earlier AAR stays usable and a later definition of the same name
                // replaces it.
                if (libRes == null || !e.getName().matches("res/values[^/]*/.*\\.xml")) continue;
                Matcher mac = MACRO.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                while (mac.find()) MACROS.put(mac.group(1), mac.group(2).trim());
            }
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ merge into one classes folder; a later
                // entry with the same path overwrites an earlier one.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { copyJar(in, classes, rRefs); }
                } else if (n.equals("AndroidManifest.xml")) {
                    // The library's package comes from its own manifest; without one the AAR adds
                    // no res folder to aapt.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (libRes != null && n.startsWith("res/")) {
                    // folder is the segment after res/, e.g. values-v21 for
                    // res/values-v21/styles.xml.
                    String folder = n.substring(4, n.indexOf('/', 4));
                    Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
                    // With MAX_API 29, layout-v30 is skipped and drawable-v21 kept; only the first
                    // -vN in the name counts.
                    if (v.find() && Integer.parseInt(v.group(1)) > MAX_API) continue;
                    Path out = libRes.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML is rewritten, with values rules for folders starting with values;
                    // other files are copied byte for byte.
                    if (n.endsWith(".xml")) data = rewrite(new String(data, StandardCharsets.UTF_8), folder.startsWith("values"), fw, resRoot).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                    hasRes = true;
                }
            }
        }
        // Each main AAR with a package gets an entry; without res it points at a newly made empty
        // folder, so the package still reaches aapt and can get an R class.
        if (libs != null && pkg != null && hasRes) libs.add(new String[]{libRes.toString(), pkg});
        else if (libs != null && pkg != null) libs.add(new String[]{emptyRes(resRoot, name).toString(), pkg});
    }

    static Path emptyRes(Path resRoot, String name) throws IOException {
        Path d = resRoot.resolve(name).resolve("res");
        Files.createDirectories(d);
        return d;
    }

    static void copyJar(InputStream in, Path classes, Set<String> rRefs) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        // Class bytes are read as ISO-8859-1, one char per byte, to find names like a/b/R$string;
        // the part before /R$ is the package in slash form.
        Pattern r = Pattern.compile("([a-zA-Z0-9_/]+)/R\\$");
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Jar signatures and manifests under META-INF are not copied, so merged jars leave no
            // such files in the classes folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            byte[] data = jar.readAllBytes();
            if (e.getName().endsWith(".class")) {
                Matcher m = r.matcher(new String(data, StandardCharsets.ISO_8859_1));
                while (m.find()) rRefs.add(m.group(1));
            }
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, data);
        }
    }

    /**
     * Also eats whitespace after each macro, so removal leaves no blank gap.
     */
    static final Pattern MACRO = Pattern.compile("(?s)<macro name=\"([^\"]+)\">(.*?)</macro>\\s*");
    static final Map<String, String> MACROS = new HashMap<>();
    /**
     * Sorted, so the shim file lists its attributes in a stable order.
     */
    static final Set<String> SHIM_ATTRS = new TreeSet<>();

    /** The rewrites that make aapt2-era library res acceptable to aapt1. */
    static String rewrite(String xml, boolean values, Set<String> fw, Path resRoot) {
        if (values) {
            // Both forms of an id element become an id item, which aapt1 accepts.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // Macro definitions are dropped here; their bodies were captured beforehand and are
            // inlined at each use below.
            xml = MACRO.matcher(xml).replaceAll("");
            // A dimen whose text ends in %, e.g. 50%, becomes a fraction item.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
            // inside declare-styleable: android attrs lose their format; unknown ones become local shims
            Matcher attr = Pattern.compile("<attr([^>]*?)\\sname=\"android:(\\w+)\"([^>]*?)(/?)>").matcher(xml);
            StringBuffer sb = new StringBuffer();
            while (attr.find()) {
                String a = attr.group(2);
                // rest keeps the other attributes from both sides of name, minus any format.
                String rest = (attr.group(1) + attr.group(3)).replaceAll("\\s*format=\"[^\"]*\"", "");
                String rep;
                // A framework attribute keeps its android: name; an unknown android:foo becomes
                // android_foo, declared by the shim file.
                if (fw.contains(a)) rep = "<attr name=\"android:" + a + "\"" + rest + attr.group(4) + ">";
                else { SHIM_ATTRS.add(a); rep = "<attr name=\"android_" + a + "\"" + rest + attr.group(4) + ">"; }
                attr.appendReplacement(sb, Matcher.quoteReplacement(rep));
            }
            attr.appendTail(sb);
            xml = sb.toString();
            // Style items naming an android attribute unknown to the framework are deleted with
            // their leading whitespace.
            xml = dropUnknown(xml, Pattern.compile("(?s)\\s*<item name=\"android:(\\w+)\"[^>]*>.*?</item>"), fw);
        } else {
            // @+id declares the id if it does not exist yet, so a reference no longer depends on
            // where the id is defined.
            xml = xml.replace("\"@id/", "\"@+id/");
            // Outside values, android: attributes unknown to the framework are removed together
            // with their value.
            xml = dropUnknown(xml, Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\""), fw);
        }
        // Remaining @macro/name uses get the macro's body; a name never defined becomes @null.
        Matcher use = Pattern.compile("@macro/(\\w+)").matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (use.find()) use.appendReplacement(sb, Matcher.quoteReplacement(MACROS.getOrDefault(use.group(1), "@null")));
        use.appendTail(sb);
        return sb.toString();
    }

    static String dropUnknown(String xml, Pattern p, Set<String> fw) {
        Matcher m = p.matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, fw.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    static void writeShim(Path resRoot) throws IOException {
        // Written even when no shim attribute was collected, since its folder is always passed to
        // aapt.
        Path f = resRoot.resolve("_shim/res/values/shim_attrs.xml");
        Files.createDirectories(f.getParent());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String a : SHIM_ATTRS)
            sb.append("  <attr name=\"android_").append(a).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
        Files.writeString(f, sb.append("</resources>\n").toString());
    }
}
