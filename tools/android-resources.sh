#!/usr/bin/env bash
# Android resources and AAR classes for a plain Maven build (no Gradle, no Android SDK).
#
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the
# AAR files into target/aars/main (compile scope) and target/aars/test (test scope):
#  1. unzips every AAR into target/aars/exploded/{main,test}/<groupId>.<artifactId>-<version>/
#  2. aapt: R.java for the app and for every AAR's package (target/generated-sources/aapt)
#     and the resource apk Robolectric loads (target/android/resources.ap_)
#  3. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test AARs), since Maven puts no AAR on a class path.
#
# Needs: bash, aapt and android-framework-res (Debian packages); unzip if installed
# (3x faster), else the JDK's jar tool.
# usage: android-resources.sh <project basedir> <project build directory>
set -euo pipefail

BASEDIR=$1
BUILD=$2
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
AARS=$BUILD/aars
GEN=$BUILD/generated-sources/aapt
APK_DIR=$BUILD/android
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar

# extract <zip> <into-dir>
if command -v unzip >/dev/null 2>&1; then
  extract() { unzip -q -o "$1" -d "$2"; }
else
  extract() { (cd "$2" && "$JAR" xf "$1"); }
fi

command -v aapt >/dev/null 2>&1 || {
  echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || {
  echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# explode main|test: unzip each AAR of target/aars/<kind> (when new or changed) into
# target/aars/exploded/<kind>/<file name>; sets the array "roots" to those folders, sorted.
explode() {
  local aar dir
  roots=()
  [ -d "$AARS/$1" ] || return 0
  while IFS= read -r aar; do
    dir=$AARS/exploded/$1/$(basename "$aar" .aar)
    if [ ! -f "$dir/.unzipped" ] || [ "$aar" -nt "$dir/.unzipped" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      extract "$aar" "$dir"
      touch "$dir/.unzipped"
    fi
    roots+=("$dir")
  done < <(find "$AARS/$1" -maxdepth 1 -type f -name '*.aar' | LC_ALL=C sort)
}
explode main; main_aars=(${roots[@]+"${roots[@]}"})
explode test; test_aars=(${roots[@]+"${roots[@]}"})

# 1+2. Resources. The app's res comes first and wins; each library's res is an overlay
#      (--auto-add-overlay lets overlays add resources). --extra-packages writes the same
#      R class again under every library package (android.support.v7.appcompat.R, ...).
res_args=()
packages=()
for aar in ${main_aars[@]+"${main_aars[@]}"}; do
  pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$aar/AndroidManifest.xml")
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi
done

extra_args=()
if [ ${#packages[@]} -gt 0 ]; then
  extra_args=(--extra-packages "$(printf '%s\n' "${packages[@]}" | LC_ALL=C sort -u | paste -sd: -)")
fi
assets_args=()
[ -d "$BASEDIR/src/main/assets" ] && assets_args=(-A "$BASEDIR/src/main/assets")

rm -rf "$GEN" "$APK_DIR"
mkdir -p "$GEN" "$APK_DIR"
aapt package -f -m \
  --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" ${res_args[@]+"${res_args[@]}"} \
  ${assets_args[@]+"${assets_args[@]}"} \
  ${extra_args[@]+"${extra_args[@]}"} \
  -J "$GEN" \
  -F "$APK_DIR/resources.ap_"

# 3. Classes.
unpack_classes() {  # unpack_classes <into> <exploded AAR>...
  local into=$1 aar j
  shift
  mkdir -p "$into"
  for aar in "$@"; do
    for j in "$aar/classes.jar" "$aar"/libs/*.jar; do
      [ -f "$j" ] || continue
      extract "$j" "$into"
    done
  done
  rm -f "$into/META-INF/MANIFEST.MF"
}
unpack_classes "$BUILD/classes" ${main_aars[@]+"${main_aars[@]}"}
unpack_classes "$BUILD/test-classes" ${test_aars[@]+"${test_aars[@]}"}
