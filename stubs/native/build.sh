#!/bin/bash
# Builds the native stand-ins of stubs/native for this machine: build.sh JAVA_HOME OUT_DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
jdk=$1; out=$2
mkdir -p "$out"
for lib in osipparser2 osip2 milenage miniupnpc muxer natpmp pcre mad z gsmedia gs_phone phone_jni record dial_plan openh264 videocontrol; do
  src="$here/$lib.c"
  [ -f "$src" ] || src="$here/empty.c"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$lib.so" "$src"
done
