#!/bin/sh
# Stand-in for the platform's build script: ./build.sh VERSION writes the five service jars into
# dist/jar/VERSION/; basic-svc carries the version.properties that the release tool has just written.
set -e
v=$1
out=dist/jar/$v
tmp=$(mktemp -d)
mkdir -p "$out" "$tmp/BOOT-INF/classes"
cp basic/basic-svc/src/main/resources/version.properties "$tmp/BOOT-INF/classes/"
echo "$v" > "$tmp/VERSION"
jar cf "$out/basic-svc-0.0.1-SNAPSHOT.jar" -C "$tmp" .
for name in schedule-svc finance-svc transfer gateway; do
    jar cf "$out/$name-0.0.1-SNAPSHOT.jar" -C "$tmp" VERSION
done
rm -rf "$tmp"
