#!/usr/bin/env python3
"""Maven runs this in generate-sources (pom.xml). It puts the classes of the AARs listed in
target/aars.txt on the class paths, makes R with Debian's aapt from the app's, the stand-ins' and
the AARs' resources, writes each library's R from its R.txt with the app's final ids, and tells
Robolectric where the resources are."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
GEN = os.path.join(TARGET, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.elretor.student"
EXTRA_PACKAGES = ["us.zoom.videomeetings"]


def unpack_jar(jar, dest, tag):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/"):
                continue
            out = name
            # Several AARs ship META-INF/core_release.kotlin_module: each keeps its own copy.
            if name.startswith("META-INF/") and name.endswith(".kotlin_module"):
                out = "META-INF/" + tag + "_" + name[len("META-INF/"):]
            path = os.path.join(dest, out)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(z.read(name))


def read_symbols(r_txt):
    symbols = {}
    for line in open(r_txt):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, values):
    classes = {}
    for (kind, name) in names:
        classes.setdefault(kind, []).append(name)
    lines = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(classes):
        lines.append("    public static final class %s {" % kind)
        for name in sorted(set(classes[kind])):
            java_type, value = values[(kind, name)]
            lines.append("        public static final %s %s = %s;" % (java_type, name, value))
        lines.append("    }")
    lines.append("}")
    folder = os.path.join(GEN, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    shutil.rmtree(os.path.join(TARGET, "aar"), ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    os.makedirs(os.path.join(TARGET, "r"), exist_ok=True)
    os.makedirs(os.path.join(TARGET, "assets"), exist_ok=True)
    res_dirs = [os.path.join(ROOT, "src/main/res"), os.path.join(ROOT, "stubs/res")]
    libraries = {}
    for line in open(os.path.join(TARGET, "aars.txt")):
        fields = line.split(" -- ")[0].strip().split(":")
        if len(fields) < 6 or fields[2] != "aar":
            continue
        artifact, scope, aar = fields[1], fields[-2], fields[-1]
        tag = fields[0] + "_" + artifact
        folder = os.path.join(TARGET, "aar", tag)
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        dest = os.path.join(TARGET, "test-classes" if scope == "test" else "classes")
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                unpack_jar(jar, dest, tag)
        if scope == "test":
            continue
        values = os.path.join(folder, "res", "values", "values.xml")
        if os.path.exists(values):
            text = open(values).read()
            # API 29's framework has no android:lStar: a local attr keeps the styleable's field.
            text = text.replace('<attr name="android:lStar"/>',
                                '<attr format="float" name="android_lStar"/>')
            # Debian's aapt reads ids only in their item form.
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            # It also refuses a framework attr given a format again.
            text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
            open(values, "w").write(text)
        if os.path.isdir(os.path.join(folder, "res")):
            res_dirs.append(os.path.join(folder, "res"))
            # Debian's aapt takes no @id before its @+id: every id a layout names is declared.
            for layout in glob.glob(os.path.join(folder, "res", "layout*", "*.xml")):
                text = open(layout).read()
                open(layout, "w").write(text.replace('"@id/', '"@+id/'))
        r_txt = os.path.join(folder, "R.txt")
        manifest = open(os.path.join(folder, "AndroidManifest.xml")).read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            libraries.setdefault(package, []).append(r_txt)

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", GEN, "--output-text-symbols", os.path.join(TARGET, "r"),
                "--extra-packages", ":".join(EXTRA_PACKAGES),
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    values = read_symbols(os.path.join(TARGET, "r", "R.txt"))
    for package, r_txts in libraries.items():
        if package == APP_PACKAGE or package in EXTRA_PACKAGES:
            continue
        names = [key for r_txt in r_txts for key in read_symbols(r_txt) if key in values]
        write_r(package, names, values)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(TARGET, "assets"))
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
