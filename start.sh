#!/usr/bin/env bash
# Starts the app under Robolectric: the home page, or the page whose class is given
# (e.g. ./start.sh Custompage869424). Prints the texts on the screen and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
exec ./build.sh -q -Dtest=StartApp -Dpage="${1:-}"
