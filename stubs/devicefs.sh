#!/bin/sh
# Stand-in for the set-top box's file system. Runs the given command in a private mount namespace
# where /system/xbin/tar is this machine's tar and the display nodes that JavaProxy uses exist:
# /sys/class/display/mode (starting in a 1080p mode) and /sys/class/graphics/fb0/window_axis.
# Needs root, for unshare -m and the mounts.
set -e
mkdir -p /system
exec unshare -m sh -ec '
    mount -t tmpfs devicefs /system
    mkdir -p /system/xbin
    ln -s "$(command -v tar)" /system/xbin/tar
    mount -t tmpfs devicefs /sys/class
    mkdir -p /sys/class/display /sys/class/graphics/fb0
    echo 1080p60hz > /sys/class/display/mode
    : > /sys/class/graphics/fb0/window_axis
    exec "$@"' devicefs "$@"
