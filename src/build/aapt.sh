#!/bin/bash
# Compiles all resources (app + every unpacked AAR) with Debian's aapt into one resource apk
# (target/resources.ap_) plus R.java for the app, for every library package whose AAR has a
# non-empty R.txt, and for the extra packages given; packages whose R already stands in src/ are
# left out.
set -euo pipefail
base="$1"                      # project basedir
extra="${2:-}"                 # additional R packages, ':'-separated (may be empty)
t="$base/target"
pkgs=(); resargs=()
for m in $(find "$t/aar" -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && [ ! -f "$base/src/main/java/${p//.//}/R.java" ] && pkgs+=("$p")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && resargs+=(-S "$d/res")
done
[ -n "$extra" ] && pkgs+=(${extra//:/ })
pkglist=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" \
  --extra-packages "$pkglist"
