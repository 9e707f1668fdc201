#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) with the project base dir.
# 1. puts the classes of every AAR on the class paths: main-scope AARs -> target/classes,
#    test-only AARs -> target/test-classes (both are on kotlinc's, javac's and surefire's class paths);
# 2. runs aapt over the app manifest + every AAR's res/ -> R.java for the app and every AAR package,
#    compiled into target/classes, plus a resources apk for Robolectric;
# 3. writes com/android/tools/test_config.properties (what AGP writes for unit tests) into target/test-classes.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target; A=$T/android
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: run .ci/run (it installs Debian's aapt and android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: run .ci/run (it installs Debian's aapt and android-framework-res)" >&2; exit 1; }
mkdir -p "$A/aar" "$T/classes" "$T/test-classes"
main=" $(tr ':' ' ' < "$T/aar-main.txt") "
all=$(tr ':' ' ' < "$T/aar-all.txt")
pkgs=(); resdirs=()
for aar in $all; do
  name=$(echo "$aar" | sed 's|.*/repository/||; s|/[^/]*$||; s|/|_|g')   # group_path_artifact_version
  d=$A/aar/$name
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d" && rm -rf "$d/jni" "$d/lint.jar"
    # classes: classes.jar + libs/*.jar, kotlin_module files renamed so that no two AARs clash
    mkdir -p "$d/cls"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$d/cls"; fi; done
    for m in "$d"/cls/META-INF/*.kotlin_module; do if [ -f "$m" ]; then mv "$m" "$d/cls/META-INF/${name}_$(basename "$m")"; fi; done
    if [ -d "$d/res" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> form: write it as <item type="id" name="x"/>
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      # API 29 framework-res (aapt -I) has no android:lStar (API 31): drop that attr
      if [ -z "${ANDROID_KEEP_LSTAR:-}" ]; then
        { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g'
      fi
    fi
    touch "$d/.done"
  fi
  if [[ "$main" == *" $aar "* ]]; then dest=$T/classes; else dest=$T/test-classes; fi
  cp -r "$d/cls/." "$dest/"
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ]; then resdirs+=(-S "$d/res"); fi
done

# merged manifest: the app manifest plus the <activity> elements that AARs declare (e.g. ui-test-manifest's ComponentActivity)
man=$B/src/main/AndroidManifest.xml
extra=$A/aar-activities.xml; : > "$extra"
for aar in $all; do
  d=$A/aar/$(echo "$aar" | sed 's|.*/repository/||; s|/[^/]*$||; s|/|_|g')
  case "$aar" in */ui-test-manifest/*) sed -n '/<activity/,/\/>/p' "$d/AndroidManifest.xml" >> "$extra";; esac
done
awk -v f="$extra" '/<\/application>/{while((getline l < f)>0) print l} {print}' "$man" > "$A/AndroidManifest.xml"

# R classes + resources apk
appres=(); if [ -d "$B/src/main/res" ]; then appres=(-S "$B/src/main/res"); fi
rm -rf "$A/gen"; mkdir -p "$A/gen"
extra_pkgs=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$A/AndroidManifest.xml" "${appres[@]}" "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$A/gen" --extra-packages "$extra_pkgs" \
  -F "$A/resources.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar (dropped above): alias it to the lStar index
find "$A/gen" -name R.java -print0 | xargs -0 sed -i -E \
  's/^([[:space:]]*)public static (final )?int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/'
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$A/gen" -name R.java)

pkg=$(grep -o 'package="[^"]*"' "$man" | head -1 | cut -d'"' -f2)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$pkg
P
echo "android-prep: ${#pkgs[@]} AARs, R for $(echo "$extra_pkgs" | tr ':' '\n' | wc -l) packages, $A/resources.ap_"
