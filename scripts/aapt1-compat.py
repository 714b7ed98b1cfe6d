#!/usr/bin/env python3
"""Rewrites library res/ trees (copies unpacked from AARs) in place so that
aapt v1 accepts them: things aapt2 takes but aapt1 rejects."""
import re, sys, pathlib

ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ID_TAG2 = re.compile(r'<id\s+name="([^"]+)"\s*>\s*</id>')
STYLEABLE = re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'<attr\b[^>]*?name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', re.S)
OVERLAYABLE = re.compile(r'<overlayable\b.*?</overlayable>', re.S)
# a framework attr named in a styleable must not carry a format (aapt1 takes it as a redefinition)
FW_ATTR_FORMAT = re.compile(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?\bname="android:[^"]+")|(<attr\b[^>]*?\bname="android:[^"]+"[^>]*?)\s+format="[^"]*"')
ID_REF = re.compile(r'"@id/')

def dedupe_styleable(m):
    seen, body = set(), m.group(2)
    def keep(a):
        n = a.group(1)
        if n in seen:
            return ''
        seen.add(n)
        return a.group(0)
    return m.group(1) + ATTR.sub(keep, body) + m.group(3)

def fix_values(text):
    text = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
    text = ID_TAG2.sub(r'<item type="id" name="\1"/>', text)
    text = OVERLAYABLE.sub('', text)
    text = FW_ATTR_FORMAT.sub(lambda m: (m.group(1) + m.group(2)) if m.group(1) else m.group(3), text)
    text = STYLEABLE.sub(dedupe_styleable, text)
    return text

def main(dirs):
    for d in dirs:
        # aapt1 resolves "@id/x" in a file before it has seen a later "@+id/x": declare wherever used
        for f in pathlib.Path(d).glob('*/*.xml'):
            if f.parent.name.startswith('values'):
                continue
            t = f.read_text(encoding='utf-8')
            n = ID_REF.sub('"@+id/', t)
            if n != t:
                f.write_text(n, encoding='utf-8')
        for f in pathlib.Path(d).glob('values*/*.xml'):
            t = f.read_text(encoding='utf-8')
            n = fix_values(t)
            if n != t:
                f.write_text(n, encoding='utf-8')

if __name__ == '__main__':
    main(sys.argv[1:])
