#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that target/aars-main.txt and target/aars-test.txt list: their classes go into
target/classes (main) or target/test-classes (test), their resources are patched for aapt v1 and
linked with the app's res/ against framework-res.apk into target/resources.ap_ and the R classes
in target/generated-sources/r (the app's from aapt, each library's from its own R.txt).
"""
import os, re, shutil, subprocess, sys, zipfile

framework = sys.argv[1]
target = 'target'
work = os.path.join(target, 'aar')
gen = os.path.join(target, 'generated-sources', 'r')


def aars(name):
    path = os.path.join(target, name)
    text = open(path).read().strip() if os.path.exists(path) else ''
    return [p for p in text.split(os.pathsep) if p]


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar = os.path.join(work, 'jar.tmp')
                with open(jar, 'wb') as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for member in j.namelist():
                        if member.endswith('.class'):
                            j.extract(member, into)


def patch_values(text):
    text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                  lambda tag: re.sub(r'\s+format="[^"]*"', '', tag.group(0)), text)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    for name in re.findall(r'<dimen name="([^"]*)">[0-9.]+%</dimen>', text):
        text = text.replace('@dimen/%s<' % name, '@fraction/%s<' % name)
    return re.sub(r'<dimen name="([^"]*)">([0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)


def unpack_res(aar, into):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.startswith('res/') or entry in ('R.txt', 'AndroidManifest.xml'):
                z.extract(entry, into)
    res = os.path.join(into, 'res')
    if not os.path.isdir(res):
        return None
    for folder in os.listdir(res):
        version = re.search(r'-v(\d+)$', folder)
        if version and int(version.group(1)) > 29:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                text = patch_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(path, 'w', encoding='utf-8').write(text)
    return res


def symbols(path):
    """Reads an R.txt into {(type, name): (java type, value)}."""
    out = {}
    for line in open(path):
        parts = line.strip().split(' ', 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def write_library_r(package, names, linked):
    classes = {}
    for (kind, name), (java_type, value) in names.items():
        java_type, value = linked.get((kind, name), (java_type, value))
        classes.setdefault(kind, []).append((java_type, name, value))
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for kind, fields in sorted(classes.items()):
            f.write('  public static final class %s {\n' % kind)
            for java_type, name, value in fields:
                f.write('    public static final %s %s = %s;\n' % (java_type, name, value))
            f.write('  }\n')
        f.write('}\n')


shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(work)
os.makedirs(gen)
libraries = []
for index, aar in enumerate(aars('aars-main.txt')):
    unpack_classes(aar, os.path.join(target, 'classes'))
    folder = os.path.join(work, str(index))
    res = unpack_res(aar, folder)
    manifest = open(os.path.join(folder, 'AndroidManifest.xml')).read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    libraries.append((package, res, os.path.join(folder, 'R.txt')))
for aar in aars('aars-test.txt'):
    unpack_classes(aar, os.path.join(target, 'test-classes'))

command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for _, res, _ in libraries:
    if res:
        command += ['-S', res]
command += ['-I', framework, '-J', gen, '--output-text-symbols', target,
            '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(command, check=True)

linked = symbols(os.path.join(target, 'R.txt'))
for package, _, r_txt in libraries:
    if os.path.exists(r_txt) and package != 'com.norderix.employeetracking':
        write_library_r(package, symbols(r_txt), linked)
