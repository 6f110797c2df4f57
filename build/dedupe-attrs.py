#!/usr/bin/env python3
# Build step (build/resources.sh): drops from an apklib's values the top-level <attr> definitions that the AARs'
# resources already define, so that one attribute stands once in the merged resources (ActionBarSherlock and AppCompat
# both define actionBarSize, background, ...). Declare-styleables keep referring to them by name.
# Usage: dedupe-attrs.py APKLIB_RES OTHER_RES...
import glob, re, sys
defined = set()
for res in sys.argv[2:]:
    for f in glob.glob(res + '/values*/*.xml'):
        for tag in re.findall(r'<attr\b[^>]*>', open(f, encoding='utf-8').read()):
            name = re.search(r'name="([^"]+)"', tag)
            if name and ('format=' in tag or not tag.endswith('/>')):
                defined.add(name.group(1))
def reduce(text):
    # an attribute already defined elsewhere is only referred to: <attr name="x"/>
    text = re.sub(r'<attr name="([^"]+)"[^>]*?/>',
                  lambda m: '<attr name="%s"/>' % m.group(1) if m.group(1) in defined else m.group(0), text)
    return re.sub(r'<attr name="([^"]+)"(?:[^>]*[^/>])?>.*?</attr>',
                  lambda m: '<attr name="%s"/>' % m.group(1) if m.group(1) in defined else m.group(0), text, flags=re.S)
for f in glob.glob(sys.argv[1] + '/values*/*.xml'):
    parts = re.split(r'(<declare-styleable\b.*?</declare-styleable>)', open(f, encoding='utf-8').read(), flags=re.S)
    # inside a declare-styleable the reference stays; at top level it goes
    out = [reduce(p) if p.startswith('<declare-styleable') else re.sub(r'<attr name="[^"]+"/>', '', reduce(p)) for p in parts]
    open(f, 'w', encoding='utf-8').write(''.join(out))
