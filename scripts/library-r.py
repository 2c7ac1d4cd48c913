#!/usr/bin/env python3
"""Writes one R class per library package from the merged R.java that aapt made.

Usage: library-r.py MERGED_R_JAVA OUT_DIR PACKAGE=R_TXT_OR_STAR ...
Each package gets the symbols its AAR's R.txt lists, with the merged ids; '*' takes every symbol.
"""
import os
import re
import sys
from collections import defaultdict

merged, out, specs = sys.argv[1], sys.argv[2], sys.argv[3:]
text = re.sub(r'/\*.*?\*/', '', open(merged).read(), flags=re.S)
declarations = defaultdict(dict)
kind = None
for m in re.finditer(r'public static final class (\w+) \{|public static (?:final )?(?:int\[\]|int) (\w+)\s*=\s*(?:\{.*?\}|[^;]*);', text, re.S):
    if m.group(1):
        kind = m.group(1)
    else:
        declarations[kind][m.group(2)] = m.group(0)

wanted = defaultdict(lambda: defaultdict(set))
for spec in specs:
    package, source = spec.split('=', 1)
    if source == '*':
        for k, names in declarations.items():
            wanted[package][k].update(names)
        continue
    for line in open(source):
        parts = line.split()
        if len(parts) >= 3:
            wanted[package][parts[1]].add(parts[2])

for package, kinds in wanted.items():
    lines = [f'package {package};', '', 'public final class R {']
    for k in sorted(kinds):
        found = [declarations[k][n] for n in sorted(kinds[k]) if n in declarations[k]]
        if found:
            lines.append(f'    public static final class {k} {{')
            lines += ['        ' + d for d in found]
            lines.append('    }')
    lines.append('}')
    path = f'{out}/{package.replace(".", "/")}'
    os.makedirs(path, exist_ok=True)
    with open(f'{path}/R.java', 'w') as f:
        f.write('\n'.join(lines) + '\n')
