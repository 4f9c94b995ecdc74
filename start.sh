#!/usr/bin/env bash
# Starts AURA under Robolectric, the host: builds, then runs the launcher with the stand-in server.
# Steps come from the file given as the first argument, else from standard input:
#   key DPAD_DOWN | hold DPAD_CENTER | type texto | wait 2000 | shot first.png
set -euo pipefail
cd "$(dirname "$0")"
export MAVEN_OPTS="${MAVEN_OPTS:-} -XX:TieredStopAtLevel=4"
mvn -B -q -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test >&2
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file=target/stubs/hosts.run -Djavax.net.ssl.trustStore=target/stubs/trust.p12 -Djavax.net.ssl.trustStorePassword=aura-stubs \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" com.sysalin.tv.aura.AuraLauncher "$@"
