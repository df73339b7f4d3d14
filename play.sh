#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window, with the stand-ins from stubs/:
# the rank server and the ad networks (stubs/servers.py) and, where the machine has no sound
# card, ALSA's null device (stubs/alsa.conf).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
python3 stubs/servers.py --port "$PORT" &
SERVERS=$!
trap 'kill $SERVERS' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.1; done
{ sed '$a\' target/WoodPuzzle.jad; echo "Rank-Server: http://127.0.0.1:$PORT"; } > target/local.jad
grep -qs '^ *[0-9]' /proc/asound/cards || export ALSA_CONFIG_PATH="$PWD/stubs/alsa.conf"
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --appclassloader system --propertiesjad target/local.jad GMIDlet
