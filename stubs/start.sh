#!/usr/bin/env bash
# Starts the stand-in servers (port 4503) and the AEM host stand-in (port 4502) with the shipped
# configuration and content, from the project's root: bash stubs/start.sh. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.StandInServers 4503 stubs/interaction-offers.json &
trap 'kill $!' EXIT
java -cp "$CP" -Dadobe.io.url=http://localhost:4503 -Dadobe.campaign.url=http://localhost:4503 \
    -Dadobe.interaction.url=http://localhost:4503 standin.AemHost stubs/config stubs/content.json 4502
