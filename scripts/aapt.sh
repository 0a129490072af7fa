#!/bin/sh
# Runs Debian's aapt over the app's resources and those of the unpacked aar libraries:
# R for the app and for every library package, and the resource package Robolectric reads.
set -e
base=$1; aars=$2; framework=$3; out=$4
res="-S $base/src/main/res"
packages=""
for d in "$aars"/*/; do
    [ -d "$d/res" ] && res="$res -S $d/res"
    if [ -f "$d/AndroidManifest.xml" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        [ -n "$p" ] && packages="${packages:+$packages:}$p"
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
    -I "$framework" -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/messenger.ap_"
