#!/usr/bin/env python3
"""The Android part of the build (what the Android Gradle plugin does), run by Maven in generate-sources from the repo root
(argument: the build directory, default target).

Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes.jar into target/classes (so compile
and surefire see them), their res/ rewritten for aapt v1; test-only AARs (target/aar-test) into target/test-classes. Merges the libraries' manifests into the app's, packages
everything with aapt into target/aapt/resources.ap_ and writes the app's and every library's R (final ids) into
target/generated-sources/r.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

T = sys.argv[1] if len(sys.argv) > 1 else 'target'
OUT, GEN, CLS = T + '/aapt', T + '/generated-sources/r', T + '/classes'
APP_PKG, EXTRA_PKGS = 'cz.dorvezo.cloudsoftphone', 'cz.dorvezo.gui:cz.dorvezo.gui.softphone'
SKIP_R = {'androidx.lifecycle.runtime'}  # hand-written in src/main/java
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
AN, TN = 'http://schemas.android.com/apk/res/android', 'http://schemas.android.com/tools'
A = '{%s}' % AN
INPUTS = ['src/main/res', 'src/main/assets', 'src/main/AndroidManifest.xml', T + '/aar', T + '/aar-test', sys.argv[0]]


def newest(paths):
    t = 0
    for p in filter(os.path.exists, paths):
        for root, _, files in os.walk(p) if os.path.isdir(p) else [('', [], [p])]:
            t = max([t] + [os.path.getmtime(os.path.join(root, f)) for f in files] + ([os.path.getmtime(root)] if root else []))
    return t


def unpack(aar, classes):
    x = T + '/aar-x/' + os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        z.extractall(x)
    os.makedirs(classes, exist_ok=True)
    for jar in [x + '/classes.jar'] + glob.glob(x + '/libs/*.jar'):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if n != 'META-INF/MANIFEST.MF'])
    return x


def rewrite_res(src, dst):
    """aapt v1 reads what aapt2 wrote once: <id> items, format= on android: attrs, @id/ refs outside values."""
    for root, _, files in os.walk(src):
        values = os.path.basename(root).startswith('values')
        os.makedirs(os.path.join(dst, os.path.relpath(root, src)), exist_ok=True)
        for f in files:
            s, d = os.path.join(root, f), os.path.join(dst, os.path.relpath(root, src), f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            x = open(s, encoding='utf-8').read()
            if values:
                x = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', x)
                x = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), x)
            else:
                x = x.replace('="@id/', '="@+id/')
            open(d, 'w', encoding='utf-8').write(x)


def merge_manifests(libs):
    ET.register_namespace('android', AN)
    ET.register_namespace('tools', TN)
    app = ET.parse('src/main/AndroidManifest.xml').getroot()
    application = app.find('application')
    have = {(e.tag, e.get(A + 'name')): e for e in app.iter()}
    for pkg, man in libs:
        lib = ET.fromstring(open(man, encoding='utf-8').read().replace('${applicationId}', APP_PKG))
        perms = [e for e in lib if e.tag.startswith('uses-permission') or e.tag == 'permission']
        comps = list(lib.find('application') if lib.find('application') is not None else [])
        for e in perms + comps:
            if e.get('{%s}node' % TN) == 'remove':
                continue
            for el in e.iter():
                for k in [k for k in el.attrib if k.startswith('{%s}' % TN)]:
                    del el.attrib[k]
            name = e.get(A + 'name')
            if name and name.startswith('.') and e in comps:
                e.set(A + 'name', pkg + name)
            key = (e.tag, e.get(A + 'name'))
            if key in have:  # e.g. Firebase's ComponentDiscoveryService: keep every library's <meta-data>
                names = {c.get(A + 'name') for c in have[key]}
                have[key].extend(c for c in e if c.get(A + 'name') not in names)
                continue
            have[key] = e
            if e in comps:
                application.append(e)
            else:
                app.insert(list(app).index(application), e)
    ET.ElementTree(app).write(OUT + '/AndroidManifest.xml', encoding='utf-8', xml_declaration=True)


def read_rtxt(path):
    return [l.split(' ', 3) for l in open(path).read().splitlines() if l.strip()]


def write_r(pkg, entries, ids):
    by_type = {}
    for kind, typ, name, _ in entries:
        if (typ, name) in ids:
            by_type.setdefault(typ, {})[name] = (kind, ids[(typ, name)])
    d = os.path.join(GEN, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(d + '/R.java', 'w') as out:
        out.write('package %s;\n\npublic final class R {\n' % pkg)
        for typ, fields in sorted(by_type.items()):
            out.write('    public static final class %s {\n' % typ)
            for name, (kind, value) in sorted(fields.items()):
                out.write('        public static final %s %s = %s;\n' % (kind, name, value))
            out.write('    }\n')
        out.write('}\n')


def main():
    os.makedirs(T + '/native', exist_ok=True)
    stamp = OUT + '/stamp'
    if os.path.exists(stamp) and os.path.isdir(CLS + '/androidx') and os.path.isdir(T + '/test-classes/androidx') and os.path.getmtime(stamp) >= newest(INPUTS):
        return
    for d in (OUT, GEN, T + '/aar-x'):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(OUT)
    for aar in glob.glob(T + '/aar-test/*.aar'):  # test-only AARs (androidx.test): classes only
        unpack(aar, T + '/test-classes')
    res_dirs, libs, rtxts = [], [], []
    for aar in sorted(glob.glob(T + '/aar/*.aar')):
        x = unpack(aar, CLS)
        pkg = ET.parse(x + '/AndroidManifest.xml').getroot().get('package')
        libs.append((pkg, x + '/AndroidManifest.xml'))
        if os.path.isdir(x + '/res') and os.listdir(x + '/res'):
            rewrite_res(x + '/res', x + '/res1')
            res_dirs += ['-S', x + '/res1']
        if os.path.exists(x + '/R.txt') and pkg not in SKIP_R and pkg != APP_PKG:
            rtxts.append((pkg, x + '/R.txt'))
    merge_manifests(libs)
    os.makedirs(GEN)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-I', FRAMEWORK,
                    '-M', OUT + '/AndroidManifest.xml', '-S', 'src/main/res'] + res_dirs +
                   (['-A', 'src/main/assets'] if os.path.isdir('src/main/assets') else []) +
                   ['--extra-packages', EXTRA_PKGS, '-J', GEN, '-F', OUT + '/resources.ap_',
                    '--output-text-symbols', OUT], check=True)
    ids = {(typ, name): value for _, typ, name, value in read_rtxt(OUT + '/R.txt')}
    entries = {}
    for pkg, path in rtxts:
        entries.setdefault(pkg, []).extend(read_rtxt(path))
    for pkg, e in entries.items():
        if e:
            write_r(pkg, e, ids)
    open(stamp, 'w').close()


if __name__ == '__main__':
    main()
