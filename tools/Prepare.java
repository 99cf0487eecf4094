/*
 * Builds the inputs a Robolectric test run needs, in an order the later steps depend on. Each AAR
 * under target/aars is unpacked: its jars are merged into target/classes, its res entries are
 * copied aside, and its manifest package is collected. The app's own res tree is then copied to
 * target/res and given public.xml and ids.xml built from R.java, so the single aapt run that links
 * it with the library folders keeps those ids. The resource package aapt writes is named in
 * test_config.properties, and the stub server's files are made last. Every external tool is
 * started through run, which stops the build on a non-zero exit.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by Maven in generate-sources, from the project root): puts the classes of the AARs that Maven
 * copied to target/aars on the class path (target/classes), links the app's and the libraries' resources with Debian's aapt keeping the ids
 * of the committed R.java, writes Robolectric's test_config.properties, and makes the stub server's certificate,
 * trust store and hosts file (target/stub).
 */
public class Prepare {
    /**
     * Made absolute so the paths passed to aapt and written into test_config.properties do not
     * depend on the working directory of whoever reads them.
     */
    static final Path TARGET = Path.of("target").toAbsolutePath();
    static final Path MANIFEST = Path.of("src/main/AndroidManifest.xml").toAbsolutePath();
    static final String[] HOSTS = {"api.example", "shop-server.example", "shop-api.example", "www.shop-backend.example",
            "shop-backend.example", "app-server.example", "onesignal.com", "localhost"};

    public static void main(String[] args) throws Exception {
        List<Path> aars;
        try (Stream<Path> s = Files.list(TARGET.resolve("aars"))) {
            // Sorted for a fixed order: unzipClasses overwrites, so a class found in two AARs ends
            // up as the copy from the later file name.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        Path classes = Files.createDirectories(TARGET.resolve("classes"));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : aars) {
            Path resOut = TARGET.resolve("aar-res").resolve(aar.getFileName().toString().replace(".aar", ""));
            // Cleared first because Files.copy below is called without REPLACE_EXISTING and would
            // fail on a file left by an earlier run.
            deleteTree(resOut);
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // Matches classes.jar and jars directly under libs/, but not jars in deeper
                    // folders. The nested jar is read straight from the current entry's bytes
                    // without being written to disk.
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unzipClasses(new ZipInputStream(zip), classes);
                    } else if (name.startsWith("res/")) {
                        Path dest = resOut.resolve(name);
                        Files.createDirectories(dest.getParent());
                        Files.copy(zip, dest);
                    } else if (name.equals("AndroidManifest.xml")) {
                        // Takes the first package="..." in the manifest text, so for
                        // package="com.lib.x" the value com.lib.x is added. A manifest without the
                        // attribute adds no package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes()));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // Only AARs that actually had res/ entries add a -S folder.
            if (Files.isDirectory(resOut.resolve("res"))) resDirs.add(resOut.resolve("res").toString());
        }

        Path res = TARGET.resolve("res");
        deleteTree(res);
        // The copy is edited instead of src/main/res, and it must exist before pinIds scans its
        // values folders and writes its public.xml.
        copyTree(Path.of("src/main/res"), res);
        pinIds(Path.of("src/main/java/com/example/gazirbag/R.java"), res);

        Path gen = TARGET.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m puts R.java under package folders in -J. --non-constant-id makes the ids non-final
        // fields. --auto-add-overlay lets the later -S folders add resources that the app's folder
        // lacks. The app's folder is listed first, so its resources take precedence over the
        // libraries'.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", MANIFEST.toString(), "-S", res.toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        // --extra-packages makes aapt also write an R class for each library package with the same
        // ids, and -F names the resource package that the test config points to.
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(),
                "--extra-packages", String.join(":", packages), "-F", TARGET.resolve("resources.ap_").toString()));
        run(cmd);
        // The committed R.java is the app's R.
        Files.delete(gen.resolve("com/example/gazirbag/R.java"));

        // Written under test-classes so Robolectric finds it on the test class path at
        // com/android/tools/test_config.properties.
        Path config = Files.createDirectories(TARGET.resolve("test-classes/com/android/tools")).resolve("test_config.properties");
        Files.writeString(config, "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\nandroid_merged_manifest="
                + MANIFEST + "\nandroid_custom_package=com.example.gazirbag\n");

        makeCertificate(Files.createDirectories(TARGET.resolve("stub")));
    }

    /** Pins every id and every existing resource of R.java to its value through values/public.xml (and ids.xml). */
    static void pinIds(Path rJava, Path res) throws IOException {
        // All values*.xml files are joined into one string so that the existence check below is a
        // plain substring search.
        StringBuilder values = new StringBuilder();
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList()) {
                values.append(Files.readString(p));
            }
        }
        StringBuilder pub = new StringBuilder("<resources>\n");
        StringBuilder ids = new StringBuilder("<resources>\n");
        String type = null;
        // type tracks the latest "class X {" line. Only fields written as "int name = digits;"
        // match, so a value written in hex is skipped.
        for (String line : Files.readAllLines(rJava)) {
            Matcher cls = Pattern.compile("class (\\w+) \\{").matcher(line);
            Matcher field = Pattern.compile("int (\\w+) = (\\d+);").matcher(line);
            if (cls.find()) {
                type = cls.group(1);
            } else if (field.find()) {
                String name = field.group(1);
                // R.java turns the dots in style names into underscores, so Theme_App is pinned
                // under its XML name Theme.App.
                String xmlName = type.equals("style") ? name.replace('_', '.') : name;
                // A name found in any values file counts, whatever the type it is declared with
                // there. Other resources count only when a file of that name exists in a folder of
                // that type.
                boolean exists = type.equals("id") || values.indexOf("name=\"" + xmlName + "\"") >= 0 || hasFile(res, type, name);
                // Each id is declared in ids.xml so its public entry has a resource to pin.
                if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                if (exists) {
                    // Decimal field values become hex ids, for example 2131034112 becomes
                    // 0x7f050000.
                    pub.append("  <public type=\"").append(type).append("\" name=\"").append(xmlName).append("\" id=\"0x")
                            .append(Long.toHexString(Long.parseLong(field.group(2)))).append("\"/>\n");
                }
            }
        }
        // The values folder is created in case the app has none. Both writes replace any
        // public.xml or ids.xml that came from src/main/res.
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/public.xml"), pub + "</resources>\n");
        Files.writeString(res.resolve("values/ids.xml"), ids + "</resources>\n");
    }

    static boolean hasFile(Path res, String type, String name) throws IOException {
        try (Stream<Path> s = Files.list(res)) {
            // Qualified folders count too, so for type drawable both drawable and drawable-hdpi
            // are searched.
            return s.filter(d -> d.getFileName().toString().equals(type) || d.getFileName().toString().startsWith(type + "-"))
                    .anyMatch(d -> {
                        try (Stream<Path> f = Files.list(d)) {
                            // The part before the first dot is compared, so icon.9.png matches
                            // name icon. The IOException is wrapped because the lambda cannot
                            // throw a checked exception.
                            return f.anyMatch(p -> p.getFileName().toString().split("\\.")[0].equals(name));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
        }
    }

    /** A certificate naming every host the app calls, the trust store the app's JVM uses, and a hosts file. */
    static void makeCertificate(Path stub) throws Exception {
        StringBuilder hosts = new StringBuilder();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : HOSTS) {
            hosts.append("127.0.0.1 ").append(host).append('\n');
            san.append(",dns:").append(host);
        }
        Files.writeString(stub.resolve("hosts"), hosts);
        // The hosts file is rewritten on every build, but the keys are made only once. Until
        // trust.p12 is deleted, the certificate keeps the SAN list it was first made with.
        if (Files.exists(stub.resolve("trust.p12"))) return;
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        run(List.of(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stub", "-storetype", "PKCS12", "-keystore", stub.resolve("server.p12").toString(),
                "-storepass", "changeit", "-ext", san.toString()));
        // The certificate is exported to a file because importcert below reads it from there into
        // a separate trust-only store.
        run(List.of(keytool, "-exportcert", "-alias", "stub", "-keystore", stub.resolve("server.p12").toString(),
                "-storepass", "changeit", "-file", stub.resolve("server.cer").toString()));
        run(List.of(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", stub.resolve("server.cer").toString(),
                "-storetype", "PKCS12", "-keystore", stub.resolve("trust.p12").toString(), "-storepass", "changeit"));
    }

    /** Copies the classes of a jar (read from inside an AAR, so the stream is left open) into out. */
    static void unzipClasses(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Jar manifests and signature files are kept out of target/classes.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path dest = out.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            // Only the current entry's bytes are copied. REPLACE_EXISTING lets a later jar
            // overwrite a class of the same name.
            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.toList()) {
                // The first walked path is from itself, which relativizes to an empty path and
                // resolves to to. Files.walk lists parents before children, so each folder exists
                // before its files are copied.
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        // Errors are merged into the output, and the output is copied to this process's output
        // until the tool closes it. Reading before waitFor keeps the tool from blocking on a full
        // pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(System.out);
        }
        // The exception carries the whole command line and ends main, so no later step runs on
        // partial output.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
