#!/usr/bin/env python3
"""Android side of the Maven build, run in generate-sources.

Maven puts no AAR on a class path, so this unpacks each AAR that Maven copied into target/aars
(classes.jar and libs/*.jar into target/classes), merges the libraries' manifest components into
the app's manifest, packages the app's and the libraries' resources with Debian's aapt (the
libraries' R classes and the resource APK), and writes the test_config.properties that Robolectric
reads. The app's own R stays the committed src/main/java/com/dorsania/sticker/R.java; the ids that
aapt gives agree with it through res/values/public.xml, which is checked here.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
CLASSES = os.path.join(TARGET, 'classes')
UNPACKED = os.path.join(TARGET, 'aar')
GEN_R = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.dorsania.sticker'
ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def extract_jar(path):
    with zipfile.ZipFile(path) as jar:
        jar.extractall(CLASSES)


def unpack_aars():
    shutil.rmtree(UNPACKED, ignore_errors=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        out = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                extract_jar(jar)
        # aapt v1 does not know aapt2's <id name="x"/> inside values files.
        for values in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
            with open(values, encoding='utf-8') as f:
                text = f.read()
            fixed = re.sub(r'<id(\s+name=)', r'<item type="id"\1', text).replace('</id>', '</item>')
            if fixed != text:
                with open(values, 'w', encoding='utf-8') as f:
                    f.write(fixed)
        libraries.append(out)
    return libraries


def merge_manifests(libraries):
    """The app's manifest with every library's application components merged in."""
    app = ET.parse(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'))
    application = app.getroot().find('application')
    name = '{%s}name' % ANDROID
    known = {(e.tag, e.get(name)): e for e in application}
    for lib in libraries:
        path = os.path.join(lib, 'AndroidManifest.xml')
        lib_app = ET.parse(path).getroot().find('application') if os.path.exists(path) else None
        for element in (lib_app if lib_app is not None else []):
            if element.get('{%s}node' % TOOLS) == 'remove':
                continue
            for e in element.iter():
                for k, v in e.attrib.items():
                    e.set(k, v.replace('${applicationId}', PACKAGE))
            key = (element.tag, element.get(name))
            if key in known:
                present = {c.get(name) for c in known[key]}
                known[key].extend(c for c in element if c.get(name) not in present)
            else:
                known[key] = element
                application.append(element)
    merged = os.path.join(TARGET, 'AndroidManifest.xml')
    app.write(merged, encoding='utf-8', xml_declaration=True)
    return merged


def lstar_package():
    """Debian's framework-res (API 29) lacks android:attr/lStar, which androidx.core uses."""
    base = os.path.join(TARGET, 'lstar')
    os.makedirs(os.path.join(base, 'res', 'values'), exist_ok=True)
    with open(os.path.join(base, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="%s" package="android"/>\n' % ANDROID)
    with open(os.path.join(base, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n  <attr name="lStar" format="float"/>\n'
                '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    apk = os.path.join(base, 'lstar.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(base, 'AndroidManifest.xml'),
                    '-S', os.path.join(base, 'res'), '-F', apk], check=True)
    return apk


def library_packages(libraries):
    packages = []
    for lib in libraries:
        r_txt = os.path.join(lib, 'R.txt')
        manifest = os.path.join(lib, 'AndroidManifest.xml')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and os.path.exists(manifest):
            package = ET.parse(manifest).getroot().get('package')
            if package and package not in packages and package != PACKAGE:
                packages.append(package)
    return packages


def r_ids(path):
    ids, kind = {}, None
    with open(path, encoding='utf-8') as f:
        for line in f:
            m = re.search(r'class (\w+)', line)
            if m:
                kind = m.group(1)
            m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
            if m:
                ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def main():
    libraries = unpack_aars()
    manifest = merge_manifests(libraries)
    shutil.rmtree(GEN_R, ignore_errors=True)
    os.makedirs(GEN_R)
    apk = os.path.join(TARGET, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-M', manifest, '-I', FRAMEWORK, '-I', lstar_package(), '-J', GEN_R, '-F', apk,
               '--extra-packages', ':'.join(library_packages(libraries)),
               '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for lib in libraries:
        if os.path.isdir(os.path.join(lib, 'res')):
            command += ['-S', os.path.join(lib, 'res')]
    # aapt warns once per use of lStar, whose id lies past framework-res's attrs: shown on failure only.
    done = subprocess.run(command, capture_output=True, text=True)
    if done.returncode != 0:
        sys.exit(done.stdout + done.stderr)

    generated = os.path.join(GEN_R, *PACKAGE.split('.'), 'R.java')
    given = r_ids(os.path.join(ROOT, 'src', 'main', 'java', *PACKAGE.split('.'), 'R.java'))
    made = r_ids(generated)
    wrong = {k: hex(v) for k, v in given.items() if k in made and made[k] != v}
    if wrong:
        sys.exit('aapt ids differ from R.java: %s' % wrong)
    os.remove(generated)

    config = os.path.join(CLASSES, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, PACKAGE))


if __name__ == '__main__':
    main()
