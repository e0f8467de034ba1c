#!/bin/bash
# Build the DRM stand-in stubs/drm/ixtara_drm.c as target/native/libixtara_drm.so (java.library.path for surefire).
set -euo pipefail
cd "$(dirname "$0")/.."
JH=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" \
  -o target/native/libixtara_drm.so stubs/drm/ixtara_drm.c
