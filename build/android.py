#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Puts the classes of each AAR that Maven copied to target/aar/{main,test} into target/classes or
target/test-classes, keeps each AAR's resources, then runs Debian's aapt 1 over src/main/res and
those resources to make R.java (target/generated-sources/aapt) and the resources apk that
Robolectric loads (target/android/resources.ap_).
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANY_FORMAT = 'float|integer|boolean|string|color|dimension|fraction|reference'


def unpack(aar, classes_dir, keep_dir):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar = os.path.join(keep_dir, name.replace('/', '_'))
                os.makedirs(keep_dir, exist_ok=True)
                with open(jar, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry.endswith('.class'):
                            j.extract(entry, classes_dir)
            elif name.startswith('res/') or name in ('AndroidManifest.xml', 'R.txt'):
                z.extract(name, keep_dir)


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x[0-9a-f]+ android:attr/(\w+)', out))


def rewrite_values(res_dir, known):
    """aapt 1 reads neither the <id name=.../> shorthand nor framework attributes newer than its
    framework-res; the latter become local attributes of the same name with an android_ prefix."""
    for sub in os.listdir(res_dir):
        if not sub.startswith('values'):
            continue
        for fn in os.listdir(os.path.join(res_dir, sub)):
            path = os.path.join(res_dir, sub, fn)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            added = set()

            def local(m):
                if m.group(2) in known:
                    return m.group(0)
                added.add(m.group(2))
                return m.group(1) + 'android_' + m.group(2) + '"'
            new = re.sub(r'(<attr name=")android:(\w+)"', local, new)
            if added:
                decl = ''.join('<attr name="android_%s" format="%s"/>' % (a, ANY_FORMAT) for a in sorted(added))
                new = new.replace('<resources>', '<resources>' + decl, 1) if '<resources>' in new else \
                    re.sub(r'(<resources[^>]*>)', r'\1' + decl, new, count=1)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def main():
    base, target = sys.argv[1], sys.argv[2]
    aar_root = os.path.join(target, 'aar')
    known = framework_attrs()
    res_dirs, packages, done = [], [], set()
    for kind, classes in (('main', 'classes'), ('test', 'test-classes')):
        src = os.path.join(aar_root, kind)
        if not os.path.isdir(src):
            continue
        for aar in sorted(os.listdir(src)):
            # the test copy holds the main AARs too
            if aar in done:
                continue
            done.add(aar)
            keep = os.path.join(aar_root, 'unpacked', aar[:-4])
            unpack(os.path.join(src, aar), os.path.join(target, classes), keep)
            res = os.path.join(keep, 'res')
            if kind == 'main' and os.path.isdir(res) and os.listdir(res):
                rewrite_values(res, known)
                res_dirs.append(res)
            rtxt = os.path.join(keep, 'R.txt')
            if kind == 'main' and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
                manifest = open(os.path.join(keep, 'AndroidManifest.xml'), encoding='utf-8').read()
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    gen = os.path.join(target, 'generated-sources', 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(target, 'android'), exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(base, 'src/main/res')]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['-J', gen, '--extra-packages', ':'.join(sorted(set(packages))),
            '-F', os.path.join(target, 'android', 'resources.ap_')]
    subprocess.run(cmd, check=True)


if __name__ == '__main__':
    main()
