# Stand-in for the speaker on a machine with no sound card: a PulseAudio null sink, on which sounds
# play silently for their length, reached through ALSA (stubs/alsa-pulse.conf). ALSA's own null
# device will not do: on it every clip ends after half a second. Sourced by start.sh and .ci/run.
export XDG_RUNTIME_DIR="${XDG_RUNTIME_DIR:-/tmp/speaker-$(id -u)}"
mkdir -p "$XDG_RUNTIME_DIR" && chmod 700 "$XDG_RUNTIME_DIR"
pulseaudio --check 2>/dev/null || pulseaudio --daemonize=yes --exit-idle-time=-1 -n \
  --load=module-null-sink --load=module-native-protocol-unix
export ALSA_CONFIG_PATH="$PWD/stubs/alsa-pulse.conf" PULSE_LATENCY_MSEC=30
