#!/usr/bin/env bash
# Starts the stand-in host on the built jars: host.sh <fabric|neoforge> <server|singleplayer|client> [options]
# The client opens a GLFW window: it gets Mesa's OpenGL 4.6 (unless MESA_GL_VERSION_OVERRIDE is
# already set, even to empty) and runs under Xvfb when no display is set.
set -eu
target="${FARFIELD_TARGET:-$(dirname "$0")/../target}"
# Java 21 or newer: JAVA_HOME, else the Temurin 25 JDK these machines have.
java_home="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1)}"
java="${java_home:+$java_home/bin/}java"
cmd=("$java" -cp "$target/host.jar:$target/lib/*" host.Launcher "$@")
if [ "${2:-}" = client ]; then
    export MESA_GL_VERSION_OVERRIDE="${MESA_GL_VERSION_OVERRIDE-4.6}"
    export MESA_GLSL_VERSION_OVERRIDE="${MESA_GLSL_VERSION_OVERRIDE-460}"
    if [ -z "${DISPLAY:-}" ]; then
        exec xvfb-run -a -s "-screen 0 1280x720x24" "${cmd[@]}"
    fi
fi
exec "${cmd[@]}"
