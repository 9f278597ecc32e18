#!/usr/bin/env bash
# Starts one of the plug-in's applications in the assembled Equinox runtime (build it first: see README).
# Usage: ./start.sh importer|credentials|exporter|connection [application arguments...]
# Environment: COLLAB_WORKSPACE  the workspace (-data), default ./workspace
#              COLLAB_HOME       where the secure storage and its password file live, default ~/.collab-applications
#              COLLAB_VMARGS     extra JVM options
set -u
here=$(cd "$(dirname "$0")" && pwd)
plugins=$here/runtime/target/plugins
app=${1:?"usage: $0 importer|credentials|exporter|connection [arguments...]"}; shift
workspace=${COLLAB_WORKSPACE:-$PWD/workspace}
home=${COLLAB_HOME:-$HOME/.collab-applications}
mkdir -p "$workspace" "$home"
[ -s "$home/password" ] || (umask 077; head -c 32 /dev/urandom | base64 > "$home/password")

osgi=$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar) && launcher=$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar) \
  || { echo "No runtime in $plugins: build it first (see README)" >&2; exit 1; }
x11=()
[ -n "${DISPLAY:-}" ] || x11=(xvfb-run -a -s "-screen 0 1280x1024x24")

while true; do
  # a fresh configuration area each run, from the generated config.ini
  conf=$(mktemp -d)
  cp "$here/runtime/target/configuration/config.ini" "$conf/"
  "${x11[@]}" java -Dorg.eclipse.swt.internal.SessionManagerDBus.disable=true ${COLLAB_VMARGS:-} \
    -Dosgi.framework="file:$osgi" -jar "$launcher" -configuration "$conf" -data "$workspace" -consoleLog -nosplash \
    -application "fr.brarivan.dsl.viewpoint.collab.importer.$app" \
    -eclipse.keyring "$home/secure_storage" -eclipse.password "$home/password" "$@"
  code=$?
  rm -rf "$conf"
  # 23 = IApplication.EXIT_RESTART: relaunch, as Eclipse's native launcher does
  [ "$code" -eq 23 ] || exit "$code"
done
