#!/usr/bin/env python3
"""Dev-time helper (not part of the build): walk the POMs of the given Android
dependencies the way Gradle would (highest version wins, ranges taken at their
lower bound) and print a <dependencyManagement> block that pins every artifact
of the closure at that version with the right <type>, plus the dependency edges
that name an AAR artifact without <type>aar</type> (they need an <exclusion>).
usage: aar-closure.py g:a:v[:aar] ...   (reads POMs from ~/.m2 or Maven Central)"""
import os, re, sys, urllib.request, xml.etree.ElementTree as ET
REPO = os.path.expanduser("~/.m2/repository")
CENTRAL = "https://repo.maven.apache.org/maven2"
NS = "{http://maven.apache.org/POM/4.0.0}"

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        m = re.match(r"(\d+)$", p)
        if m: out.append((2, int(p), ""))
        else:
            q = re.match(r"(alpha|beta|rc)(\d*)", p)
            if q: out.append((1, ["alpha","beta","rc"].index(q.group(1)), q.group(2)))
            else: out.append((0, 0, p))
    return out

def pom(g, a, v):
    rel = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
    p = os.path.join(REPO, rel)
    if not os.path.exists(p):
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with urllib.request.urlopen(f"{CENTRAL}/{rel}", timeout=30) as r, open(p, "wb") as f:
            f.write(r.read())
    return ET.parse(p).getroot()

def text(el, tag, default=None):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else default

def lower(v):
    if v and v[0] in "[(":
        return v.strip("[]()").split(",")[0].strip()
    return v

best, packaging, wrongtype, deps_of = {}, {}, set(), {}
queue = []
for arg in sys.argv[1:]:
    g, a, v = arg.split(":")[:3]
    queue.append((g, a, v))
ANDROID = re.compile(r"^(androidx\.|com\.google\.android\.|com\.google\.dagger|org\.jetbrains\.kotlin|com\.google\.guava|org\.jspecify|javax\.inject|com\.google\.errorprone|org\.checkerframework|com\.google\.code)")
while queue:
    g, a, v = queue.pop()
    ga = f"{g}:{a}"
    if ga in best and vkey(best[ga]) >= vkey(v):
        continue
    best[ga] = v
    try:
        root = pom(g, a, v)
    except Exception as e:
        print(f"<!-- cannot read {ga}:{v}: {e} -->", file=sys.stderr); continue
    packaging[ga] = text(root, "packaging", "jar")
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        dg, da, dv = text(d, "groupId"), text(d, "artifactId"), lower(text(d, "version"))
        if dv and dv in ("${project.version}", "${pom.version}"):
            dv = v
        if text(d, "scope", "compile") not in ("compile", "runtime") or text(d, "optional") == "true":
            continue
        if not dv or "$" in dv or not ANDROID.match(dg):
            continue
        deps.append((dg, da, dv, text(d, "type", "jar")))
        queue.append((dg, da, dv))
    deps_of[ga] = deps
# edges that name an AAR without type aar (only from selected versions)
for ga, deps in deps_of.items():
    for dg, da, dv, t in deps:
        if packaging.get(f"{dg}:{da}") == "aar" and t != "aar":
            wrongtype.add((ga, f"{dg}:{da}"))
print("<dependencyManagement><dependencies>")
for ga in sorted(best):
    g, a = ga.split(":")
    t = "<type>aar</type>" if packaging.get(ga) == "aar" else ""
    print(f"  <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{best[ga]}</version>{t}</dependency>")
print("</dependencies></dependencyManagement>")
for src, dst in sorted(wrongtype):
    print(f"<!-- {src} names AAR {dst} without <type>aar</type>: exclude it there -->")
