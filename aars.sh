#!/bin/sh
# Unpacks each AAR that Maven resolved (its paths are the arguments): its classes go to
# target/classes, and aapt makes R.java for the app and every AAR with resources.
set -e
mkdir -p target/classes target/generated-sources/r
rm -rf target/maven-status
res=""; packages=""
for aar in "$@"; do
  dir=target/aar$aar
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  [ -s "$dir/R.txt" ] || continue
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  case "$aar" in */androidx/*) ;; *) [ -d "$dir/res" ] && res="$res -S $dir/res" ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "${packages#:}"
