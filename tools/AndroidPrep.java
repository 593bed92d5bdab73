// Build step for an Android app built with plain Maven (no Android SDK, no Gradle).
// Run by exec-maven-plugin with the JDK's single-file launcher:
//   java tools/AndroidPrep.java basedir=... target=... gen=... aapt=... framework=... minSdk=.. targetSdk=..
//
//  1. unpacks every AAR listed by maven-dependency-plugin:build-classpath (target/aars-main.txt =
//     runtime scope, target/aars-all.txt = test scope) into target/aars/<artifactId-version>/
//  2. copies each AAR's classes (classes.jar + libs/*.jar) into target/classes (runtime AARs) or
//     target/test-classes (test-only AARs): the Kotlin/Java compilers and Surefire see them there
//     (kapt too, once its <output> is moved away from target/classes)
//  3. rewrites the two AAPT2-only constructs in AAR res/values*/*.xml that aapt v1 rejects
//  4. merges the AAR manifests' <uses-permission>/<uses-feature> and <application> children into
//     the app manifest (${applicationId} replaced) -> target/android/AndroidManifest.xml
//  5. runs aapt (v1) once -> target/android/resources.ap_ + the app's R.java (constant ids), then
//     writes a small R.java for every library package whose nested classes extend the app's
//  6. writes com/android/tools/test_config.properties (Robolectric's build-system integration)
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Prepares an Android app's resources and library classes so plain Maven, with no Android SDK, can
 * compile and test it. main reads key=value arguments and checks that aapt and the framework APK
 * exist. It then unpacks each AAR through unpackAar, which calls extractJar and sanitizeValues,
 * and merges the library manifests into the app's DOM using children, firstChild,
 * qualifyClassNames and importNode. After that it declares ids up front, merges assets, runs aapt,
 * derives library R classes from the app's generated R.java, and writes Robolectric's properties
 * file. The static usedNames and sanitized are shared by every unpackAar call, so the summary line
 * can only be printed after all unpacking is done.
 */
public class AndroidPrep {
  static final String NS = "http://schemas.android.com/apk/res/android";

  /**
   * Each argument must be key=value and is split at its first '=', so a value may itself contain
   * '='. An argument with no '=' makes substring throw.
   */
  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (String a : args) {
      int i = a.indexOf('=');
      o.put(a.substring(0, i), a.substring(i + 1));
    }
    // basedir has no default and must be given. The manifest, res and assets paths are resolved
    // against it; the other outputs default to paths under target.
    Path base = Paths.get(o.get("basedir")).toAbsolutePath();
    Path target = Paths.get(o.getOrDefault("target", base.resolve("target").toString()));
    Path classes = target.resolve("classes");
    Path testClasses = target.resolve("test-classes");
    Path aarDir = target.resolve("aars");
    Path out = target.resolve("android");
    Path gen = Paths.get(o.getOrDefault("gen", target.resolve("generated-sources/aapt").toString()));
    Path appManifest = base.resolve(o.getOrDefault("manifest", "src/main/AndroidManifest.xml"));
    Path appRes = base.resolve(o.getOrDefault("res", "src/main/res"));
    Path appAssets = base.resolve(o.getOrDefault("assets", "src/main/assets"));
    String aapt = o.getOrDefault("aapt", "aapt");
    String framework = o.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
    String minSdk = o.getOrDefault("minSdk", "21");
    String targetSdk = o.getOrDefault("targetSdk", "29");
    // Packages listed here still add their res, assets and R class; only their manifest entries
    // are left out of the merge.
    Set<String> skipPackages = new HashSet<>(Arrays.asList(o.getOrDefault("skipManifestOf", "").split(",")));

    // Exits with status 2 before anything under target is created or deleted.
    if (!Files.isRegularFile(Paths.get(framework)) || !onPath(aapt)) {
      System.err.println("[android-prep] needs " + aapt + " and " + framework
          + ": run tools/setup-android-tools.sh (apt-get install aapt android-framework-res)");
      System.exit(2);
    }

    // Reads both lists with readList, so a missing or empty list file means no AARs. testOnly
    // keeps the test-scope AARs that are not runtime, so each AAR is unpacked once.
    List<Path> mainAars = readList(target.resolve("aars-main.txt"));
    List<Path> allAars = readList(target.resolve("aars-all.txt"));
    Set<Path> mainSet = new HashSet<>(mainAars);
    List<Path> testOnly = allAars.stream().filter(p -> !mainSet.contains(p)).collect(Collectors.toList());

    Files.createDirectories(classes);
    Files.createDirectories(testClasses);
    Files.createDirectories(out);
    // gen is emptied on every run, so R.java files for libraries that were dropped do not linger.
    deleteTree(gen);
    Files.createDirectories(gen);

    // 1 + 2 (+3 in unpackAar): unpack AARs, copy their classes
    List<Path> mainDirs = new ArrayList<>();
    // Runtime AARs are unpacked before test-only ones, so they take the unsuffixed directory names
    // in usedNames. mainDirs keeps classpath order, and the manifest, res and assets merges follow
    // that order.
    for (Path aar : mainAars) mainDirs.add(unpackAar(aar, aarDir, classes));
    for (Path aar : testOnly) unpackAar(aar, aarDir, testClasses);

    // 4: merged manifest
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getAttributeNS(NS, "name") to find android:name.
    dbf.setNamespaceAware(true);
    Document app = dbf.newDocumentBuilder().parse(appManifest.toFile());
    Element appRoot = app.getDocumentElement();
    String appPackage = appRoot.getAttribute("package");
    Element appApplication = firstChild(appRoot, "application");
    Set<String> seen = new HashSet<>();
    // Keys look like "uses-permission:android.permission.CAMERA". An element without android:name
    // gets the key "tag:", so only one such element per tag is merged.
    for (Element e : children(appRoot)) seen.add(e.getTagName() + ":" + e.getAttributeNS(NS, "name"));
    if (appApplication != null)
      for (Element e : children(appApplication)) seen.add(e.getTagName() + ":" + e.getAttributeNS(NS, "name"));

    List<String> resDirs = new ArrayList<>();
    LinkedHashSet<Path> assetDirs = new LinkedHashSet<>();
    if (Files.isDirectory(appRes)) resDirs.add(appRes.toString());
    if (Files.isDirectory(appAssets)) assetDirs.add(appAssets);
    LinkedHashSet<String> extraPackages = new LinkedHashSet<>();
    Map<String, Element> merged = new HashMap<>();
    for (Path dir : mainDirs) {
      Path mf = dir.resolve("AndroidManifest.xml");
      if (!Files.exists(mf)) continue;
      Document lib = dbf.newDocumentBuilder().parse(mf.toFile());
      Element libRoot = lib.getDocumentElement();
      String libPackage = libRoot.getAttribute("package");
      Path res = dir.resolve("res");
      // A res directory that holds only empty folders is not passed to aapt.
      boolean hasRes = Files.isDirectory(res) && hasFiles(res);
      Path rtxt = dir.resolve("R.txt");
      boolean hasSymbols = Files.exists(rtxt) && Files.size(rtxt) > 0;
      if (hasRes) resDirs.add(res.toString());
      // A library gets an R class if it has resources or a non-empty R.txt, unless its package is
      // the app's own.
      if ((hasRes || hasSymbols) && !libPackage.equals(appPackage)) extraPackages.add(libPackage);
      if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
      // The skip is checked after res and assets are collected, which is why skipped packages
      // still contribute those.
      if (skipPackages.contains(libPackage)) continue;
      for (Element e : children(libRoot)) {
        String tag = e.getTagName();
        if (tag.equals("uses-permission") || tag.equals("uses-permission-sdk-23") || tag.equals("uses-feature")) {
          // Library permissions and features go before the app's <application>. If the app has
          // none, insertBefore with null appends them at the end.
          if (seen.add(tag + ":" + e.getAttributeNS(NS, "name")))
            appRoot.insertBefore(importNode(app, e, appPackage), appApplication);
        }
      }
      Element libApplication = firstChild(libRoot, "application");
      // Library components are merged only when both manifests have an <application>.
      if (libApplication != null && appApplication != null) {
        for (Element e : children(libApplication)) {
          // Names are qualified before the key is built, so ".Foo" in a library matches the full
          // name already in seen.
          qualifyClassNames(e, libPackage);
          String key = e.getTagName() + ":" + e.getAttributeNS(NS, "name");
          // The first occurrence is copied and remembered in merged. A key the app declares itself
          // is in seen but not in merged, so the library's duplicate is dropped and the app's
          // entry stands.
          if (seen.add(key)) {
            Element copy = (Element) importNode(app, e, appPackage);
            appApplication.appendChild(copy);
            merged.put(key, copy);
          } else if (merged.containsKey(key)) {
            // the same component in several libraries (Firebase's ComponentDiscoveryService):
            // its meta-data children (one per registrar) add up
            Element into = merged.get(key);
            Set<String> have = new HashSet<>();
            for (Element c : children(into)) have.add(c.getTagName() + ":" + c.getAttributeNS(NS, "name"));
            for (Element c : children(e))
              if (have.add(c.getTagName() + ":" + c.getAttributeNS(NS, "name"))) into.appendChild(importNode(app, c, appPackage));
          }
        }
      }
    }
    // uses-sdk is added only when the app manifest lacks one, using the minSdk and targetSdk
    // arguments (defaults 21 and 29).
    if (firstChild(appRoot, "uses-sdk") == null) {
      Element sdk = app.createElement("uses-sdk");
      sdk.setAttributeNS(NS, "android:minSdkVersion", minSdk);
      sdk.setAttributeNS(NS, "android:targetSdkVersion", targetSdk);
      // The first child may be a whitespace text node; inserting before it still makes uses-sdk
      // the first element.
      appRoot.insertBefore(sdk, appRoot.getFirstChild());
    }
    Path mergedManifest = out.resolve("AndroidManifest.xml");
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(app), new StreamResult(mergedManifest.toFile()));

    // aapt v1 cannot resolve @id/x when the @+id/x that creates it comes later (AAPT2 can; newer
    // material layouts rely on that): declare every @+id of every res dir up front.
    Path idsRes = out.resolve("ids-res");
    deleteTree(idsRes);
    TreeSet<String> ids = new TreeSet<>();
    // "@+id/button_ok" yields "button_ok". The TreeSet removes duplicates across all files and
    // keeps the generated file in a stable order.
    java.util.regex.Pattern plusId = java.util.regex.Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    for (String r : resDirs) {
      try (Stream<Path> s = Files.walk(Paths.get(r))) {
        // Every .xml file under each res directory is scanned, values files included, not just
        // layouts.
        for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator) {
          java.util.regex.Matcher im = plusId.matcher(Files.readString(f));
          while (im.find()) ids.add(im.group(1));
        }
      }
    }
    Files.createDirectories(idsRes.resolve("values"));
    StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String id : ids) idsXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(idsRes.resolve("values/aapt1_ids.xml"), idsXml.append("</resources>\n").toString());
    // The ids directory is added as the last -S, after the app and library res directories.
    resDirs.add(idsRes.toString());

    // AAR assets: aapt v1 takes one -A, so merge all assets into one folder (app first wins)
    Path mergedAssets = null;
    // copyTree never overwrites, so the first directory in assetDirs wins: the app's assets, then
    // the libraries in classpath order.
    if (!assetDirs.isEmpty()) {
      mergedAssets = out.resolve("assets");
      deleteTree(mergedAssets);
      for (Path a : assetDirs) copyTree(a, mergedAssets);
    }

    // 5: aapt
    Path apk = out.resolve("resources.ap_");
    // -m puts R.java under package directories in gen, and --output-text-symbols writes R.txt into
    // out.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors",
        "-M", mergedManifest.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString(),
        "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk,
        "--output-text-symbols", out.toString()));
    // The order of res directories is the app's, then each runtime library's, then the generated
    // ids directory.
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    if (mergedAssets != null) { cmd.add("-A"); cmd.add(mergedAssets.toString()); }
    // sanitized is complete at this point because every AAR has already been unpacked.
    System.out.println("[android-prep] " + mainAars.size() + " runtime AARs, " + testOnly.size()
        + " test-only AARs, " + resDirs.size() + " res dirs, " + sanitized + " values files rewritten for aapt v1, "
        + ids.size() + " ids pre-declared, R for " + appPackage + " + " + extraPackages.size() + " library packages");
    if (Boolean.parseBoolean(o.getOrDefault("verbose", "false"))) System.out.println(String.join(" ", cmd));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // aapt's output, with stderr merged into it, is drained before waitFor, so a full pipe cannot
    // stall the process. It is printed only if aapt fails.
    String log = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(log);
      System.err.println("[android-prep] aapt failed (" + rc + "): " + String.join(" ", cmd));
      System.exit(1);
    }

    // R classes for the libraries. aapt's --extra-packages would write a full copy of the app's
    // R.java (all resources) for every library package; instead each library R gets the same
    // nested classes, extending the app's, so the fields (and their values) are inherited.
    Path appR = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
    String appRSource = Files.readString(appR);
    List<String> kinds = new ArrayList<>();
    // Collects the nested resource kinds of the app's R, such as id, layout and string.
    java.util.regex.Matcher km = java.util.regex.Pattern.compile("public static final class (\\w+) \\{").matcher(appRSource);
    while (km.find()) kinds.add(km.group(1));
    // The app's nested classes are made non-final so library R classes can extend them. The outer
    // R is declared "public final class R", so it does not match and is unchanged.
    Files.writeString(appR, appRSource.replace("public static final class ", "public static class "));
    for (String pkg : extraPackages) {
      StringBuilder sb = new StringBuilder("/* generated by tools/AndroidPrep.java: ids live in " + appPackage + ".R */\n");
      sb.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
      // For library com.lib and app com.app this writes "class layout extends com.app.R.layout
      // {}", so com.lib.R.layout.main inherits the app's constant.
      for (String k : kinds)
        sb.append("  public static final class ").append(k).append(" extends ").append(appPackage).append(".R.").append(k).append(" {}\n");
      sb.append("}\n");
      Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, sb.toString());
    }

    // 6: Robolectric build-system integration file
    Path props = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Files.writeString(props,
        "android_merged_manifest=" + mergedManifest + "\n"
            + "android_resource_apk=" + apk + "\n"
            + "android_custom_package=" + appPackage + "\n");
  }

  /**
   * Directory names already taken in this run, shared by all unpackAar calls so that two AARs with
   * the same file name never share a directory.
   */
  static final Set<String> usedNames = new HashSet<>();

  /**
   * An exe containing '/' is checked as a path; otherwise each non-empty PATH directory is
   * searched for an executable of that name.
   */
  static boolean onPath(String exe) {
    if (exe.contains("/")) return Files.isExecutable(Paths.get(exe));
    for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
      if (!d.isEmpty() && Files.isExecutable(Paths.get(d, exe))) return true;
    return false;
  }

  static Path unpackAar(Path aar, Path aarDir, Path classesOut) throws IOException {
    String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
    // If "core-1.0" is taken the name becomes "core-1.0~2"; if that is taken too, the regex swaps
    // "~2" for "~3", and so on.
    for (int i = 2; !usedNames.add(name); i++) name = name.replaceFirst("(~\\d+)?$", "~" + i);
    Path dir = aarDir.resolve(name);
    // The directory is cleared so files from an earlier run of a different AAR version do not
    // remain.
    deleteTree(dir);
    Files.createDirectories(dir);
    List<Path> jars = new ArrayList<>();
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path f = dir.resolve(e.getName()).normalize();
        // An entry such as "../x" that normalizes outside dir stops the build with an IOException.
        if (!f.startsWith(dir)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(f); continue; }
        Files.createDirectories(f.getParent());
        Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        String n = e.getName();
        // Both classes.jar and every .jar at any depth under libs/ are collected.
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) jars.add(f);
      }
    }
    // Extraction overwrites existing files, so when two AARs ship the same class file the one
    // unpacked later wins.
    for (Path jar : jars) extractJar(jar, classesOut);
    sanitizeValues(dir.resolve("res"));
    return dir;
  }

  // aapt v1 rejects two things that AAPT2-era AARs contain in res/values*/*.xml:
  //   <id name="x"/>                          -> <item type="id" name="x"/>
  //   <attr format="float" name="android:alpha"/> inside a declare-styleable
  //                                           -> format dropped (android attrs are already defined)
  static final java.util.regex.Pattern ID_TAG = java.util.regex.Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  /**
   * Matches any <attr> start tag, self-closing or not, whose name starts with "android:". It does
   * this whether or not the tag sits inside a declare-styleable.
   */
  static final java.util.regex.Pattern ANDROID_ATTR = java.util.regex.Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]+\"[^>]*>");
  /**
   * Count of values files rewritten across all AARs, reported in main's summary line.
   */
  static int sanitized = 0;

  static void sanitizeValues(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      // Only files whose direct parent folder starts with "values" are included, such as
      // values-v21/styles.xml.
      files = s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml"))
          .collect(Collectors.toList());
    }
    for (Path f : files) {
      String x = Files.readString(f);
      // Both <id name="foo"/> and <id name="foo"></id> become <item type="id" name="foo"/>. An
      // <id> with any other attribute does not match and is left as is.
      String y = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
      java.util.regex.Matcher m = ANDROID_ATTR.matcher(y);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
      m.appendTail(sb);
      y = sb.toString();
      // The file is written, and counted, only when something changed.
      if (!y.equals(x)) { Files.writeString(f, y); sanitized++; }
    }
  }

  static void extractJar(Path jar, Path dest) throws IOException {
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        // Jar manifests and signature files (.SF, .RSA, .DSA, .EC) are not copied. Every other
        // entry overwrites whatever is already in dest.
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"))
          continue;
        Path f = dest.resolve(n).normalize();
        if (!f.startsWith(dest)) throw new IOException("bad entry " + n);
        Files.createDirectories(f.getParent());
        Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ".Foo" or "Foo" in a library manifest means libPackage.Foo: qualify before moving it into ours
  static void qualifyClassNames(Element e, String libPackage) {
    // Only component tags are touched; meta-data, permissions and other tags keep their values.
    if (!Set.of("activity", "activity-alias", "service", "receiver", "provider").contains(e.getTagName())) return;
    for (String attr : List.of("name", "targetActivity", "parentActivityName")) {
      String v = e.getAttributeNS(NS, attr);
      // Empty values and values that start with a "${" placeholder are left unchanged.
      if (v.isEmpty() || v.startsWith("${")) continue;
      // With library package com.lib, ".Svc" and "Svc" both become "com.lib.Svc", while "a.b.Svc"
      // stays as it is.
      if (v.startsWith(".")) e.setAttributeNS(NS, "android:" + attr, libPackage + v);
      else if (!v.contains(".")) e.setAttributeNS(NS, "android:" + attr, libPackage + "." + v);
    }
  }

  static Node importNode(Document doc, Element e, String appPackage) {
    // The deep import makes a copy owned by the app document. The placeholder and tools: edits
    // then apply only to that copy, not to the library's tree.
    Element copy = (Element) doc.importNode(e, true);
    replacePlaceholders(copy, appPackage);
    return copy;
  }

  static void replacePlaceholders(Element e, String appPackage) {
    NamedNodeMap attrs = e.getAttributes();
    // Each attribute containing the placeholder is rewritten; "${applicationId}.provider" becomes
    // appPackage + ".provider".
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", appPackage));
    }
    // attributes in the tools: namespace mean nothing to aapt v1
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())) e.removeAttributeNode(a);
    }
    // The recursion applies both rewrites to every descendant element.
    for (Element c : children(e)) replacePlaceholders(c, appPackage);
  }

  /**
   * Only element nodes are returned, skipping text and comments. The list is a snapshot, so
   * callers may add to the tree while they iterate.
   */
  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) l.add((Element) n);
    return l;
  }

  /**
   * Returns null when no direct child has the tag; callers check for that.
   */
  static Element firstChild(Element e, String tag) {
    for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  static List<Path> readList(Path f) throws IOException {
    if (!Files.exists(f)) return List.of();
    String s = Files.readString(f).trim();
    if (s.isEmpty()) return List.of();
    // The list file is split on File.pathSeparator, the separator build-classpath uses for its
    // output.
    return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
  }

  static boolean hasFiles(Path dir) throws IOException {
    // True if a regular file exists at any depth.
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        // The relative path is resolved as a string so it can move across file systems. Existing
        // targets are kept, which gives the first source precedence.
        Path d = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(d);
        else if (!Files.exists(d)) Files.copy(p, d);
      }
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      // Sorting in reverse order deletes children before their parents, so every directory is
      // empty when its turn comes.
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
