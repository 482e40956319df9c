import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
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
 * The app module's Android build steps, run by exec-maven-plugin in generate-sources as
 * {@code java build/AndroidBuild.java ANDROID_ALL_JAR FRAMEWORK_RES_APK FONT}:
 * unpacks the aars that maven-dependency-plugin copied to target/aars (their jars into
 * target/classes), patches what Debian's aapt rejects in their resources, runs aapt (resources
 * apk with the assets, R classes for the app, the SDK and each aar) and aidl, and writes the
 * file that tells Robolectric where the manifest and resources are.
 */
public class AndroidBuild {
    /**
     * Every output lands under target, so the script has to run with the app module as its working
     * directory.
     */
    static final Path TARGET = Path.of("target");
    static final Path GENERATED = TARGET.resolve("generated-sources/android");

    public static void main(String[] args) throws Exception {
        Path classes = TARGET.resolve("classes");
        Path assets = TARGET.resolve("assets");
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[1], "-I", frameworkExtension(args[0], args[1]).toString(),
                "-S", "src/main/res"));
        List<String> packages = new ArrayList<>(List.of("com.welvotia.vertosdk"));

        List<Path> aars;
        try (Stream<Path> s = Files.list(TARGET.resolve("aars"))) {
            // Sorted so the -S overlays come in the same order on every build. aapt prefers the
            // leftmost -S on a clash, so the app's src/main/res, listed first, wins over any aar.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // Each aar is unpacked beside itself, for example target/aars/x.aar into
            // target/aars/x.
            Path dir = Path.of(aar.toString().replaceFirst("\\.aar$", ""));
            unzip(aar, dir);
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
            }
            for (Path jar : jars) {
                // An aar without classes.jar is skipped. Jars share target/classes, so a later
                // jar's class file replaces an earlier one with the same name.
                if (Files.exists(jar)) unzip(jar, classes);
            }
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // Only the first package= in the manifest counts. A package is listed once, even when
            // several aars share it.
            if (pkg.find() && !packages.contains(pkg.group(1))) packages.add(pkg.group(1));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                patchValues(res);
                aapt.addAll(List.of("-S", res.toString()));
            }
        }

        // Assets: the app's own, the core jar (copied by Maven) and the fonts.
        copyTree(Path.of("src/main/assets"), assets);
        // The same font file is stored under all three names. REPLACE_EXISTING lets the step run
        // again over an earlier build.
        for (String font : List.of("HelveticaLT45Light.ttf", "Helvetica LT Light Oblique.ttf", "Helvetica Neue CE 55 Roman.ttf")) {
            Files.copy(Path.of(args[2]), assets.resolve(font), StandardCopyOption.REPLACE_EXISTING);
        }

        Files.createDirectories(GENERATED);
        aapt.addAll(List.of("-A", assets.toString(), "-F", TARGET.resolve("resources.ap_").toString(),
                "-J", GENERATED.toString(), "--extra-packages", String.join(":", packages)));
        run(aapt);

        try (Stream<Path> s = Files.walk(Path.of("src/main/aidl"))) {
            for (Path aidl : s.filter(p -> p.toString().endsWith(".aidl")).toList()) {
                run(List.of("aidl", "--lang=java", "-I", "src/main/aidl", "-o", GENERATED.toString(), aidl.toString()));
            }
        }

        // Absolute paths, so the properties do not depend on the working directory the tests run
        // from.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=com.welvotia.vivo\n");
    }

    /**
     * Debian's framework-res is API 29; the aars use newer framework attributes (android:lStar
     * ...). This builds a second framework apk declaring, with their real ids, the attributes
     * that android-all's android.R$attr has and the Debian apk lacks.
     */
    static Path frameworkExtension(String androidAll, String frameworkRes) throws Exception {
        Path dir = TARGET.resolve("android-ext");
        Path apk = TARGET.resolve("android-ext.apk");
        Files.createDirectories(dir.resolve("res/values"));
        Process dump = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        String known = new String(dump.getInputStream().readAllBytes());
        // The dump's output is read to its end before waiting, so a full pipe cannot stall aapt.
        dump.waitFor();

        StringBuilder attrs = new StringBuilder("<resources>\n");
        StringBuilder ids = new StringBuilder("<resources>\n");
        // A null parent means android.R$attr is loaded from the android-all jar only, not from
        // this script's classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(androidAll).toUri().toURL()}, null)) {
            for (java.lang.reflect.Field field : loader.loadClass("android.R$attr").getFields()) {
                String name = field.getName();
                int id = field.getInt(null);
                // Attributes of type 0x01 only: newer platforms keep some under other type ids.
                if ((id >> 16 & 0xff) != 1 || known.contains(" android:attr/" + name + ":")) continue;
                // Every format is allowed, so the aars may give these attributes any kind of
                // value.
                attrs.append("<attr name=\"").append(name).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
                ids.append("<public type=\"attr\" name=\"").append(name).append("\" id=\"0x")
                        .append(Integer.toHexString(id)).append("\"/>\n");
            }
        }
        Files.writeString(dir.resolve("res/values/attrs.xml"), attrs + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), ids + "</resources>\n");
        // Package "android", so the aars' android: references resolve against these attributes.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x keeps the framework's package id 0x01 instead of an app's 0x7f, so the real ids above
        // hold.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** What aapt v1 rejects in aar values: {@code <id name=.../>}, and a format on an android: attr. */
    static void patchValues(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML in folders named values..., such as values or values-v21.
            for (Path xml : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(xml);
                // For example, <id name="a"/> becomes <item type="id" name="a"/>.
                String patched = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+name=\"android:", "<attr name=\"android:");
                // Files are rewritten only when something changed.
                if (!patched.equals(text)) Files.writeString(xml, patched);
            }
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Any entry whose normalized path leads out of to, such as ../x, stops the unzip.
                if (!out.startsWith(to)) throw new IOException("entry outside the folder: " + e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created because a zip need not list its directories as entries.
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.toList()) {
                // The walk yields from itself first, which relativizes to "" and creates to.
                // Parents always come before their children.
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(out);
                else Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs a tool, leaving out aapt's warnings about the two framework apks' differing sizes. */
    static void run(List<String> command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting, so the tool cannot block on a full pipe.
        new String(p.getInputStream().readAllBytes()).lines()
                .filter(line -> !line.contains("ResourceType W")).forEach(System.out::println);
        // A non-zero exit fails the build with the whole command line.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
