#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that src/main/res defines and R.java
names is pinned to its value in R.java."""
import os, re, glob
R = open('src/main/java/com/drabeto/borrow/R.java', encoding='utf-8').read()
vals = {}
for m in re.finditer(r'(?:static final|final static) class (\w+) \{(.*?)\n\s*\}', R, re.S):
    if m.group(1) == 'styleable':
        continue
    for n, v in re.findall(r'int (\w+)\s*=\s*(0x7f[0-9a-fA-F]{6})', m.group(2)):
        vals[(m.group(1), n)] = v
# aapt pins an id only when values/ declare it, so every R.id is declared in values/ids.xml.
os.makedirs('src/main/res/values', exist_ok=True)
open('src/main/res/values/ids.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ''.join(
    '    <item type="id" name="%s" />\n' % n for (t, n), v in sorted(vals.items(), key=lambda x: x[1]) if t == 'id') + '</resources>\n')
have = {}
dirs = ['src/main/res']
for d in dirs:
    for sub in os.listdir(d) if os.path.isdir(d) else []:
        t = sub.split('-')[0]
        for f in glob.glob(os.path.join(d, sub, '*')):
            if t != 'values':
                n = os.path.basename(f).split('.')[0]
                have[(t, n)] = n
            if f.endswith('.xml'):
                s = open(f, encoding='utf-8', errors='replace').read()
                for i in re.findall(r'@\+id/(\w+)', s):
                    have[('id', i)] = i
                if t == 'values':
                    for tag, n in re.findall(r'<(string|color|dimen|style|attr|bool|integer|array|string-array|integer-array|item type="id"|item)\s[^>]*?name="([\w.]+)"', s):
                        tag = {'string-array': 'array', 'integer-array': 'array', 'item type="id"': 'id'}.get(tag, tag)
                        if tag == 'item':
                            mm = re.search(r'<item\s+[^>]*name="%s"[^>]*type="(\w+)"' % re.escape(n), s)
                            if not mm:
                                continue
                            tag = mm.group(1)
                        have[(tag, n.replace('.', '_'))] = n
                    for n in re.findall(r'<item\s+type="id"\s+name="(\w+)"', s):
                        have[('id', n)] = n
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for (t, n), v in sorted(vals.items(), key=lambda x: x[1]):
    if (t, n) in have:
        out.append('    <public type="%s" name="%s" id="%s" />' % (t, have[(t, n)], v))
out.append('</resources>')
os.makedirs('src/main/res/values', exist_ok=True)
open('src/main/res/values/public.xml', 'w').write('\n'.join(out) + '\n')
print(len(out) - 3, 'pinned')
