#!/bin/bash
# Android resources and AAR classes without the Android SDK. Run by the Maven build (antrun,
# phase generate-sources) from the project root:   bash tools/aapt.sh <project.build.directory>
# 1. unpacks every AAR that maven-dependency-plugin copied to $T/aar/ and puts its classes.jar
#    (and libs/*.jar) into $T/classes, where javac and surefire find them;
# 2. runs Debian's aapt once over src/main/res plus every library's res/: R.java for the app and for
#    every library package that has resources (into $T/generated-sources/aapt), and the resources
#    apk that Robolectric loads ($T/aapt/resources.ap_, named in test_config.properties).
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) framework resources
APK="$T/aapt/resources.ap_"
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "tools/aapt.sh: apt-get install aapt android-framework-res" >&2; exit 1; }

# Nothing changed since the last run (ctime: also catches AARs copied in with an old mtime)?
if [ -f "$APK" ] && [ -f "$T/classes/.aar-classes" ] &&
   [ -z "$(find src/main/res src/main/AndroidManifest.xml "$0" "$T"/aar/*.aar -cnewer "$APK" | head -1)" ]; then
  echo "tools/aapt.sh: up to date"; exit 0
fi
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/aapt"

# Framework attributes newer than API 29 that libraries reference (androidx.core >= 1.7: android:lStar),
# in a small extra "android" package, at the ids of android.R.attr that Robolectric's SDK 35 uses.
X="$T/aapt/framework-extra"
mkdir -p "$X/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/AndroidManifest.xml"
cat > "$X/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -F "$X.apk"

res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  if [ -d "$d/res" ]; then   # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -s "$d/R.txt" ]; then   # the library's code reads its own R class: generate one for its package
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
done
rm -f "$T/classes/module-info.class"   # a JPMS descriptor there would make javac treat the app as a module
touch "$T/classes/.aar-classes"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# -S order is priority: the app's res first; --auto-add-overlay lets later dirs add new resources.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -I "$X.apk" \
  -J "$T/generated-sources/aapt" -F "$APK" \
  --extra-packages "$extra" \
  2> >(grep -v -E 'is beyond type entryCount|entry count inconsistent' >&2)
