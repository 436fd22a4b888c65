#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator as a 320x240 device, with the promo server
# stand-in (stubs/promo) running on this machine and the silent ALSA device (stubs/alsa-null.conf).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
java stubs/promo/PromoServer.java 8765 &
server=$!
trap 'kill $server' EXIT
ALSA_CONFIG_PATH="$PWD/stubs/alsa-null.conf" java -cp "target/emulator/*" org.microemu.app.Main \
  --resizableDevice 320 240 "file:$PWD/target/iloveyou.jad"
