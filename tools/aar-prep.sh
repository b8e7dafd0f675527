#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR to target/aars/<scope>/<groupId>.<artifactId>-<version>.aar.
#   1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (test-scope AARs: target/test-classes)
#   2. aapt links the app's res + every AAR's res into target/resources.ap_ and writes R.java
#      for the app package and every AAR package (--extra-packages); javac compiles them
#      into target/classes.
#   3. target/test-classes/com/android/tools/test_config.properties for Robolectric.
# usage: aar-prep.sh <basedir> <builddir> <framework>
#   <framework>: a directory holding an android-all jar's resources.arsc + AndroidManifest.xml
#                (packed here into an .apk for aapt -I), or a framework-res.apk
set -euo pipefail
BASE=$1; T=$2; FRAMEWORK=$3
if [ -d "$FRAMEWORK" ]; then
  (cd "$FRAMEWORK" && rm -f ../framework-res.apk && jar cfM0 ../framework-res.apk resources.arsc AndroidManifest.xml)
  FRAMEWORK=$(dirname "$FRAMEWORK")/framework-res.apk
fi
AARS=$T/aars          # copied .aar files
U=$T/aars-unpacked    # unpacked AARs
W=$T/aapt             # aapt work dir (patched copies of library res, merged manifest)
rm -rf "$U" "$W" "$T/generated-sources/r" "$T/main-src"
mkdir -p "$U" "$W/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
shopt -s nullglob

manifest=$BASE/src/main/AndroidManifest.xml
pkgs=()
resargs=()
[ -d "$BASE/src/main/res" ] && resargs+=(-S "$BASE/src/main/res")   # app res first: it wins
test_entries=""

for f in "$AARS"/*/*.aar; do
  scope=$(basename "$(dirname "$f")"); name=$(basename "$f" .aar)
  d=$U/$scope/$name
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  # 1. classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  # 2. package (for --extra-packages) and res
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
    # <activity .../> entries of test-scope AARs (ui-test-manifest's ComponentActivity)
    if [ "$scope" = test ]; then
      test_entries+=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | grep -o '<activity[^>]*/>' || true)
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$W/res/$name"
    resargs+=(-S "$W/res/$name")
  fi
done

# aapt 1 does not know aapt2's <id name="x"/> shorthand in values files.
grep -rlE '<id name=' "$W/res" --include='*.xml' | xargs -r perl -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g'

# Safety net: drop <attr name="android:X"/> and <item name="android:X">..</item> from the copied
# library res for every X the framework lacks. With android-all 14 (API 34) nothing is dropped.
# With Debian's framework-res.apk (API 29) it drops android:lStar (core's ColorStateListItem) and
# android:windowSplashScreen* (core-splashscreen) - and then ContextCompat.getColorStateList()
# fails at run time with NoSuchFieldError: ColorStateListItem_android_lStar.
aapt dump resources "$FRAMEWORK" 2>/dev/null \
  | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$W/framework-attrs.txt"
grep -rhoE 'name="android:[A-Za-z0-9_]+"' "$W/res" --include='*.xml' \
  | sed -E 's/name="android:([^"]+)"/\1/' | sort -u > "$W/used-attrs.txt" || true
for a in $(comm -23 "$W/used-attrs.txt" "$W/framework-attrs.txt"); do
  echo "aar-prep: dropping android:$a (not in $(basename "$FRAMEWORK"))"
  grep -rlE "name=\"android:$a\"" "$W/res" | xargs perl -0777 -pi -e \
    "s#<attr name=\"android:$a\"[^>]*/>##g; s#<item name=\"android:$a\"[^>]*>.*?</item>##gs"
done

# The manifest given to aapt (compiled into resources.ap_) and to Robolectric (android_merged_manifest):
# the app's, plus the test-scope AARs' <activity> entries (no real manifest merger; library
# manifests' providers/receivers are left out).
merged=$W/AndroidManifest.xml
awk -v extra="$test_entries" '{ if (!done && sub(/<\/application>/, extra "</application>")) done=1; print }' \
  "$manifest" > "$merged"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$merged" "${resargs[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_" > "$W/aapt.log" 2>&1 || { cat "$W/aapt.log"; exit 1; }

javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$merged
android_resource_apk=$T/resources.ap_
android_custom_package=$app_pkg
EOF
echo "aar-prep: $(ls "$AARS"/*/*.aar | wc -l) AARs, $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) R packages, $T/resources.ap_"
