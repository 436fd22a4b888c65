#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator as a 320x240 device, with the promo server
# stand-in (stubs/promo) running on this machine and the speaker stand-in (stubs/speaker.sh).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
java stubs/promo/PromoServer.java 8765 &
server=$!
trap 'kill $server' EXIT
. stubs/speaker.sh
java -cp "target/emulator/*" org.microemu.app.Main \
  --resizableDevice 320 240 "file:$PWD/target/iloveyou.jad"
