#!/usr/bin/env bash
# Starts one of the project's Eclipse applications from its Equinox launch, which the Maven build
# (mvn install, or mvn verify) puts into launch/<application>/target/eclipse:
#
#   launch/start.sh workbench [Eclipse arguments] [-vmargs JVM arguments]
#   launch/start.sh afpviewer [files to open] [-vmargs JVM arguments]
#
# It runs on the display that DISPLAY names, e.g. under `xvfb-run -a`.
set -euo pipefail
app=${1:?"usage: $0 workbench|afpviewer [arguments] [-vmargs JVM arguments]"}
shift
home="$(cd "$(dirname "$0")" && pwd)/$app/target/eclipse"
framework=("$home"/plugins/org.eclipse.osgi-[0-9]*.jar)
launcher=("$home"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar)
if [ ! -f "${framework[0]}" ] || [ ! -f "${launcher[0]}" ]; then
  echo "$home holds no Equinox launch: build it first with mvn install" >&2
  exit 1
fi
args=()
vmargs=()
while [ $# -gt 0 ]; do
  if [ "$1" = -vmargs ]; then shift; vmargs=("$@"); break; fi
  args+=("$1"); shift
done
# The launcher ends the process with the exit code of the application.
exec java -Dosgi.framework="file:${framework[0]}" ${vmargs[@]+"${vmargs[@]}"} -jar "${launcher[0]}" \
  -install "$home" -configuration "$home/configuration" -consoleLog ${args[@]+"${args[@]}"}
