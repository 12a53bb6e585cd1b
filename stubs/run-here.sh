#!/usr/bin/env bash
# Starts the program on this machine with the stand-ins of what only its real hosts have: the
# replacement API server (stubs/kotlin/com/meldenor/stub), the DPAPI stand-in (Crypt32Util, ahead of
# jna-platform on the classpath through test-classes), the libVLC folder (stubs/vlc-here.sh), the
# generated media (stubs/make-media.sh) and, without a display, a virtual one (xvfb-run).
# Usage (from anywhere): bash stubs/run-here.sh [program arguments, e.g. --selftest DIR URLFILE]
# Settings: KOVI_STUB_PORT (default 8787), KOVI_STUB_ARGS (extra -D options of the server, e.g.
# "-Dkovi.stub.minVersion=1005" for a forced update), KOVI_MAIN (the class to start instead of the
# program, e.g. com.meldenor.pc.dev.VlcProbeKt), KOVI_JAVA_ARGS (more -D options of the program; each
# -D option is one argument, spaces in its value included: "-Dkovi.vlc.args=--aout=alsa --alsa-audio-device=null").
set -euo pipefail
cd "$(dirname "$0")/.."
port=${KOVI_STUB_PORT:-8787}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
bash stubs/vlc-here.sh
bash stubs/make-media.sh
cp="target/test-classes:target/classes:$(cat target/cp.txt)"
log=target/stub-server.log
# shellcheck disable=SC2086
java ${KOVI_STUB_ARGS:-} -cp "$cp" com.meldenor.stub.ApiServerKt --port "$port" --data target/stub-data > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q "http://127.0.0.1:$port/" "$log" 2>/dev/null && break; sleep 0.2; done
echo "replacement API server at http://127.0.0.1:$port/ (log: $log; one-time codes are written there)"
display=()
audio=()
java_args=()
[ -z "${KOVI_JAVA_ARGS:-}" ] || mapfile -t java_args < <(sed 's/ -D/\n-D/g' <<< "$KOVI_JAVA_ARGS")
if [ -z "${DISPLAY:-}" ]; then
    display=(xvfb-run -a -s "-screen 0 1920x1080x24")
    audio=("-Dkovi.vlc.args=--aout=alsa --alsa-audio-device=null")
fi
"${display[@]}" java -Dkovi.api.base="http://127.0.0.1:$port/" -Dskiko.renderApi=SOFTWARE "${audio[@]}" "${java_args[@]}" \
    -cp "$cp" "${KOVI_MAIN:-com.meldenor.pc.MainKt}" "$@"
