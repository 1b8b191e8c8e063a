#!/bin/sh
# Stand-in for a microphone and speakers: Debian's pulseaudio with a null sink as the speakers
# and a sine source (a 440 Hz tone) as the microphone, made ALSA's default device through
# libasound2-plugins, so Java Sound records the tone and plays into the sink.
# Needs: pulseaudio libasound2-plugins. Safe to run again while it is up.
set -e
if ! pactl info >/dev/null 2>&1; then
    pulseaudio --daemonize=yes --exit-idle-time=-1 --disallow-exit -n \
        --load="module-native-protocol-unix" \
        --load="module-null-sink sink_name=speakers" \
        --load="module-sine-source source_name=microphone frequency=440"
    for _ in 1 2 3 4 5 6 7 8 9 10; do pactl info >/dev/null 2>&1 && break; sleep 0.5; done
fi
pactl set-default-sink speakers
pactl set-default-source microphone
