#!/usr/bin/env bash
# Runs the host runner (kd.bos.host.HostRunner) on the build's classes; builds them first if missing.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
if [ ! -d "$dir/target/classes/kd/bos/host" ]; then
	mvn -B -q -f "$dir/pom.xml" compile >&2
fi
if [ ! -f "$dir/target/classpath.txt" ]; then
	mvn -B -q -f "$dir/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/target/classpath.txt" >&2
fi
exec java -cp "$dir/target/classes:$(cat "$dir/target/classpath.txt")" kd.bos.host.HostRunner "$@"
