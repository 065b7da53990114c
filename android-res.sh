#!/bin/bash
# Android step of the Maven build (exec-maven-plugin, phase generate-sources):
#   android-res.sh <basedir> <target dir> <R package>
# Reads target/aars.txt (dependency:list of every AAR, all scopes, with file paths), then
#  1. installs Debian's aapt + android-framework-res when missing
#  2. unpacks each AAR once to target/aar-x/<group>_<artifact>-<version>
#  3. when AARs, res/ or the manifest changed (else it stops here): empties target/classes and
#     target/test-classes (their code inlines R ids; javac/kotlinc run after this step anyway), unzips
#     every AAR's classes.jar and libs/*.jar into target/classes (Maven has no AAR class path), links
#     app + library res/ with aapt v1 against framework-res.apk (API 29) into target/android-resources.apk,
#     and compiles the R classes (app package + every library package, same ids) into target/classes
#  4. writes com/android/tools/test_config.properties, which Robolectric reads (manifest, apk, R package)
set -euo pipefail
BASE=$1; TARGET=$2; RPKG=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
APK=$TARGET/android-resources.apk
GEN=$TARGET/generated-sources/r
CLASSES=$TARGET/classes
X=$TARGET/aar-x

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  echo "[android-res] installing aapt and android-framework-res"
  export DEBIAN_FRONTEND=noninteractive
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 \
    || { $SUDO apt-get update -q >/dev/null && $SUDO apt-get install -y -q aapt android-framework-res >/dev/null; }
fi

# "group:artifact:aar:version:scope:/path/x.aar" -> "group_artifact-version /path/x.aar"
mkdir -p "$X" "$CLASSES" "$GEN"
sed -nE 's/^ *([^: ]+):([^:]+):aar:([^:]+):[a-z]+:(.*\.aar).*$/\1_\2-\3 \4/p' "$TARGET/aars.txt" | sort > "$X/list.new"
for d in "$X"/*/; do   # drop AARs no longer in the tree
  if [ -d "$d" ] && ! grep -q "^$(basename "$d") " "$X/list.new"; then rm -rf "$d"; fi
done

relink=0
cmp -s "$X/list.new" "$CLASSES/.aars.list" || relink=1
[ -f "$APK" ] || relink=1
if [ "$relink" = 0 ] && [ -n "$(find "$MANIFEST" "$BASE/src/main/res" "$BASE/src/main/assets" -newer "$APK" -print -quit 2>/dev/null)" ]; then relink=1; fi

if [ "$relink" = 1 ]; then
  while read -r name aar; do
    d="$X/$name"
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    if [ -d "$d/res" ]; then
      # values written for AAPT2 that aapt v1 rejects: <id name=".."/>, a format on an android: attr,
      # and android:lStar (API 31; kept as a plain attr so R.styleable.*_android_lStar still exists)
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      # aapt v1 wants an id declared before a layout uses @id/x: declare every id of R.txt up front
      if [ -s "$d/R.txt" ]; then
        mkdir -p "$d/res/values"
        { grep -hoE 'type="id" name="[^"]*"' "$d"/res/values/*.xml 2>/dev/null || true; } | cut -d'"' -f4 | sort -u > "$d/.ids"
        { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
          awk '$1=="int" && $2=="id" {print $3}' "$d/R.txt" | sort -u | comm -23 - "$d/.ids" \
            | sed 's#.*#  <item type="id" name="&"/>#'
          echo '</resources>'; } > "$d/res/values/aapt1-ids.xml"
      fi
    fi
    touch "$d/.done"
  done < "$X/list.new"

  find "$CLASSES" "$TARGET/test-classes" -mindepth 1 -delete 2>/dev/null || true
  resargs=(); pkgs=()
  while read -r name aar; do
    d="$X/$name"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>&1 | { grep -v '^caution' || true; }; fi
    done
    # library res dirs (-S, first match wins) and packages (each gets an R class with the same ids)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
      p=$( { grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null || true; } | head -1 | cut -d'"' -f2)
      if [ -n "$p" ] && [ "$p" != "$RPKG" ]; then pkgs+=("$p"); fi
    fi
  done < "$X/list.new"
  pkgs+=(com.calvabex.bmg com.dorvanix.browserloginlib)   # two Kotlin files use these R classes unqualified
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

  appres=(); if [ -d "$BASE/src/main/res" ]; then appres=(-S "$BASE/src/main/res"); fi
  assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
  rm -rf "$GEN"; mkdir -p "$GEN"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" -I "$FRAMEWORK" "${appres[@]}" "${resargs[@]}" "${assets[@]}" \
    -J "$GEN" --custom-package "$RPKG" ${extra:+--extra-packages "$extra"} -F "$APK"
  find "$GEN" -name R.java > "$GEN/sources.txt"
  "${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 --release 8 -d "$CLASSES" @"$GEN/sources.txt" 2>&1 | grep -v '^warning\|^Note\|^1 warning' || true
  cp "$X/list.new" "$CLASSES/.aars.list"
  echo "[android-res] linked app + $((${#resargs[@]}/2)) library res dirs; R for $RPKG and ${#pkgs[@]} library packages"
fi

mkdir -p "$CLASSES/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$MANIFEST" "$APK" "$RPKG" > "$CLASSES/com/android/tools/test_config.properties"
