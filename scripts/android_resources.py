#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs, rewrites their res/ for Debian's aapt v1
(API-29 framework-res), generates R for the app and each library, and packs the resource APK
and test_config.properties through which Robolectric finds the app's resources.

Usage: android_resources.py <folder of copied .aar files> <target folder>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
MAX_API = 29
DROPPED_VALUES = {"macro", "public", "public-group", "staging-public-group",
                  "staging-public-group-final", "overlayable", "java-symbol"}

for prefix, uri in (("android", ANDROID_NS), ("app", "http://schemas.android.com/apk/res-auto"),
                    ("tools", "http://schemas.android.com/tools"),
                    ("xliff", "urn:oasis:names:tc:xliff:document:1.2"),
                    ("aapt", "http://schemas.android.com/aapt")):
    ET.register_namespace(prefix, uri)


def framework_resources():
    """type -> set of names that API 29's framework-res defines."""
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True,
                         check=True).stdout
    found = {}
    for kind, name in re.findall(r"android:([a-z-]+)/([A-Za-z0-9_.]+):", out):
        found.setdefault(kind, set()).update((name, name.replace(".", "_")))
    return found


FRAMEWORK_RES = framework_resources()
ATTRS = FRAMEWORK_RES.get("attr", set())
REF = re.compile(r"[@?](?:\*)?android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)")


def known_reference(value):
    """False when the value names an android: resource that API 29 lacks."""
    for kind, name in REF.findall(value or ""):
        kind = kind or "attr"
        if name.replace(".", "_") not in FRAMEWORK_RES.get(kind, ()):
            return False
    return True


def api_of(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def expand_macros(text, macros):
    for _ in range(5):
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def rewrite_values(root, macros):
    for parent in list(root.iter()):
        for child in list(parent):
            tag = child.tag
            if not isinstance(tag, str):
                continue
            if tag in DROPPED_VALUES:
                parent.remove(child)
                continue
            if child.text:
                child.text = expand_macros(child.text, macros)
            if tag == "id":
                child.tag = "item"
                child.set("type", "id")
            elif tag == "dimen" and child.text and child.text.strip().endswith("%"):
                child.tag = "item"
                child.set("type", "dimen")
                child.set("format", "fraction")
            name = child.get("name", "")
            if tag == "item" and parent.tag == "style":
                if name.startswith("android:") and name[8:] not in ATTRS:
                    parent.remove(child)
                    continue
                if not known_reference(child.text):
                    parent.remove(child)
                    continue
            elif tag == "attr" and parent.tag == "declare-styleable" and name.startswith("android:"):
                if name[8:] not in ATTRS:
                    parent.remove(child)
                    continue
                child.attrib.pop("format", None)
            elif parent is root and not known_reference(child.text):
                parent.remove(child)
                continue
            if "parent" in child.attrib and not known_reference(child.get("parent")):
                child.attrib.pop("parent")


def rewrite_other(root, macros):
    for element in root.iter():
        for key in list(element.attrib):
            value = expand_macros(element.attrib[key], macros)
            if key.startswith("{%s}" % ANDROID_NS) and key.split("}")[1] not in ATTRS:
                del element.attrib[key]
            elif not known_reference(value):
                del element.attrib[key]
            else:
                element.attrib[key] = value.replace("@id/", "@+id/") if value.startswith("@id/") else value


def rewrite_res(src, dst):
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values") and api_of(folder) <= MAX_API:
            for name in os.listdir(os.path.join(src, folder)):
                try:
                    root = ET.parse(os.path.join(src, folder, name)).getroot()
                except ET.ParseError:
                    continue
                for m in root.iter("macro"):
                    macros[m.get("name")] = (m.text or "").strip()
    for folder in os.listdir(src):
        if api_of(folder) > MAX_API:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path, out = os.path.join(src, folder, name), os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            tree = ET.parse(path)
            if folder.startswith("values"):
                rewrite_values(tree.getroot(), macros)
            else:
                rewrite_other(tree.getroot(), macros)
            tree.write(out, encoding="utf-8", xml_declaration=True)


def unpack(aar, work, classes):
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(work, name)
    stamp = os.path.join(folder, ".done")
    if not os.path.exists(stamp):
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        if os.path.isdir(os.path.join(folder, "res")):
            rewrite_res(os.path.join(folder, "res"), os.path.join(folder, "res-v1"))
        open(stamp, "w").close()
    jars = [os.path.join(folder, "classes.jar")]
    libs = os.path.join(folder, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    package, uses_r = None, False
    manifest = ET.parse(os.path.join(folder, "AndroidManifest.xml")).getroot()
    package = manifest.get("package")
    marker = (package.replace(".", "/") + "/R$").encode()
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith(".class") and not entry.startswith("META-INF"):
                    data = z.read(entry)
                    uses_r = uses_r or marker in data
                    target = os.path.join(classes, entry)
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as f:
                        f.write(data)
    res = os.path.join(folder, "res-v1")
    return name, package if uses_r else None, res if os.path.isdir(res) else None


def main():
    aar_dir, target = sys.argv[1], sys.argv[2]
    base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    work, classes = os.path.join(target, "aar"), os.path.join(target, "classes")
    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs = [], []
    for aar in sorted(os.listdir(aar_dir)):
        if aar.endswith(".aar"):
            name, package, res = unpack(os.path.join(aar_dir, aar), work, classes)
            if package and package not in packages:
                packages.append(package)
            if res:
                res_dirs.append((0 if "material" in name else 1, name, res))
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", FRAMEWORK, "-S", os.path.join(base, "src", "main", "res")]
    for _, _, res in sorted(res_dirs):
        command += ["-S", res]
    command += ["-J", r_dir, "--extra-packages", ":".join(packages), "-F", apk]
    subprocess.run(command, check=True)
    for folder, _, files in os.walk(r_dir):
        for name in files:
            path = os.path.join(folder, name)
            with open(path) as f:
                text = f.read()
            text = re.sub(r"(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)",
                          r"\1\n        public static final int ColorStateListItem_android_lStar=\2;", text)
            with open(path, "w") as f:
                f.write(text)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_assets=%s\n" % os.path.join(base, "src", "main", "assets"))
        f.write("android_custom_package=com.brilevan.heshe\n")


if __name__ == "__main__":
    main()
