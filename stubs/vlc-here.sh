#!/usr/bin/env bash
# Stand-in for the libVLC that the Windows build bundles: VlcRuntime looks for libvlc.dll in
# appResources/windows/vlc (relative to the working directory) and loads libvlccore.dll there by
# absolute path. Here that folder holds links named so, to the machine's own libVLC from Debian's
# libvlc5 + vlc-plugin-base. The folder is made by this script, never committed.
# Usage (from the project's root): bash stubs/vlc-here.sh
set -euo pipefail
cd "$(dirname "$0")/.."
find_lib() { ldconfig -p | awk -v n="$1" '$1 == n && !found { print $NF; found = 1 }'; }
vlc=$(find_lib libvlc.so.5)
core=$(find_lib libvlccore.so.9)
if [ -z "$vlc" ] || [ -z "$core" ]; then
    echo "libVLC not found: install Debian's libvlc5 and vlc-plugin-base" >&2
    exit 1
fi
mkdir -p appResources/windows/vlc
ln -sfn "$vlc" appResources/windows/vlc/libvlc.dll
ln -sfn "$core" appResources/windows/vlc/libvlccore.dll
echo "libVLC folder: appResources/windows/vlc -> $vlc, $core"
