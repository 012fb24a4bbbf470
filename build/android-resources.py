#!/usr/bin/env python3
"""The Android steps Maven has no plugin for (see README): puts the AARs' classes on the class path,
makes R and target/resources.apk with Debian's aapt, and writes Robolectric's test_config.properties.

Usage: android-resources.py <android-all jar>   (run by exec-maven-plugin in generate-sources)
Skipped while pom, manifest, res and AARs are unchanged (target/android.stamp).
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
CLASSES = os.path.join(T, "classes")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
RES = os.path.join(BASE, "src/main/res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# the old support library (25.3.1) that AndPermission pulls in: classes kept, resources left out (they clash with
# AndroidX); its packages still get R classes, made from the AndroidX resources of the same names
NO_RES = "-25.3.1"


def sh(*cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode:
        sys.exit("%s\n%s%s" % (" ".join(cmd[:3]), r.stdout[-4000:], r.stderr[-8000:]))
    return r.stdout


def stamp():
    h = hashlib.sha1()
    paths = [os.path.join(BASE, "pom.xml"), MANIFEST, __file__]
    paths += sorted(glob.glob(RES + "/**/*", recursive=True))
    paths += sorted(glob.glob(T + "/aar/*.aar"))
    for p in paths:
        if os.path.isfile(p):
            h.update(p.encode())
            with open(p, "rb") as f:
                h.update(f.read())
    return h.hexdigest()


def unpack_aars():
    """Each AAR: its classes.jar and libs/*.jar into target/classes, its res and manifest into target/aar-x."""
    out = []
    shutil.rmtree(T + "/aar-x", ignore_errors=True)
    for aar in sorted(glob.glob(T + "/aar/*.aar")):
        name = os.path.basename(aar)[:-4]
        x = os.path.join(T, "aar-x", name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(x)
        for jar in [x + "/classes.jar"] + glob.glob(x + "/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as j:
                    j.extractall(CLASSES, [n for n in j.namelist() if not n.startswith("META-INF")])
        with open(x + "/AndroidManifest.xml", encoding="utf-8") as f:
            pkg = re.search(r'package="([^"]+)"', f.read()).group(1)
        res = x + "/res"
        keep = os.path.isdir(res) and not name.endswith(NO_RES)
        if keep:
            rewrite_res(res)
        out.append((pkg, res if keep else None))
    return out


def rewrite_res(res):
    """aapt2-only syntax rewritten to aapt(1) equivalents (same compiled result)."""
    macros = {}
    for p in glob.glob(res + "/values*/*.xml"):
        s = open(p, encoding="utf-8").read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', s):
            macros[m.group(1)] = m.group(2)
    for p in glob.glob(res + "/**/*.xml", recursive=True):
        s = open(p, encoding="utf-8").read()
        o = s
        if "/values" in p:
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
            s = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", s)
            s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
            s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
        else:
            s = s.replace('"@id/', '"@+id/')
        if macros and "@macro/" in s:
            s = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], s)
        if s != o:
            with open(p, "w", encoding="utf-8") as f:
                f.write(s)


def framework_extra(android_all):
    """A tiny package `android` with the framework names newer than Debian's API 29 framework-res, at their real ids."""
    apk = os.path.join(T, "android-extra.apk")
    if os.path.exists(apk):
        return apk
    have = set(re.findall(r"android:(\w+)/(\w+):", sh("aapt", "dump", "resources", FRAMEWORK)))
    d = os.path.join(T, "android-extra")
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d + "/res/values")
    defs = {"attr": '<attr name="%s"/>', "color": '<color name="%s">#0000</color>',
            "dimen": '<dimen name="%s">0dp</dimen>', "string": '<string name="%s">-</string>',
            "id": '<item type="id" name="%s"/>', "drawable": '<drawable name="%s">#0000</drawable>',
            "integer": '<integer name="%s">0</integer>', "bool": '<bool name="%s">false</bool>'}
    lines = []
    for typ, fmt in defs.items():
        out = sh("javap", "-constants", "-cp", android_all, "android.R$" + typ)
        for name, value in re.findall(r"int (\w+) = (\d+);", out):
            if (typ, name) not in have:
                lines.append(fmt % name)
                lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (typ, name, int(value)))
    with open(d + "/res/values/public.xml", "w") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))
    with open(d + "/AndroidManifest.xml", "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    sh("aapt", "package", "-f", "-x", "-M", d + "/AndroidManifest.xml", "-S", d + "/res", "-F", apk)
    return apk


def main():
    android_all = sys.argv[1]
    os.makedirs(T, exist_ok=True)
    st = stamp()
    sp = os.path.join(T, "android.stamp")
    if os.path.exists(sp) and open(sp).read() == st:
        return
    os.makedirs(CLASSES, exist_ok=True)
    libs = unpack_aars()
    extra = framework_extra(android_all)
    gen = os.path.join(T, "generated-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-I", FRAMEWORK, "-I", extra, "-S", RES]
    for _, res in libs:
        if res:
            cmd += ["-S", res]
    pkgs = sorted({p for p, _ in libs} - {"com.dravato.face"})
    cmd += ["-J", gen, "--extra-packages", ":".join(pkgs), "-F", os.path.join(T, "resources.apk")]
    sh(*cmd)
    srcs = glob.glob(gen + "/**/R.java", recursive=True)
    for p in srcs:  # the javadoc makes R five times larger
        s = re.sub(r"/\*\*.*?\*/", "", open(p, encoding="utf-8").read(), flags=re.S)
        with open(p, "w", encoding="utf-8") as f:
            f.write(s)
    sh("javac", "-nowarn", "-encoding", "UTF-8", "-d", CLASSES, *srcs)
    tools = os.path.join(CLASSES, "com/android/tools")
    os.makedirs(tools, exist_ok=True)
    with open(tools + "/test_config.properties", "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dravato.face\n"
                % (MANIFEST, os.path.join(T, "resources.apk")))
    with open(sp, "w") as f:
        f.write(st)


if __name__ == "__main__":
    main()
