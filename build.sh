#!/usr/bin/env bash
# Installs the Debian tools the build needs when they are missing, then runs Maven
# (by default: build and run the tests). Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    sudo=""; [ "$(id -u)" -eq 0 ] || sudo="sudo"
    $sudo apt-get update
    $sudo apt-get install -y --no-install-recommends aapt android-framework-res unzip
fi
exec mvn -B test "$@"
