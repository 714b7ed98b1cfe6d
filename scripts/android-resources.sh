#!/usr/bin/env bash
# Unpacks the AAR dependencies listed in target/aar-classpath.txt (written by
# maven-dependency-plugin:build-classpath, includeTypes=aar, in Maven's order),
# puts their classes into target/classes, compiles resources with aapt (v1)
# and writes Robolectric's test_config.properties.
# Usage: android-resources.sh BASEDIR APP_PACKAGE
set -euo pipefail
BASEDIR=$(cd "${1:-.}" && pwd)
APP_PACKAGE=${2:?app package}
T="$BASEDIR/target"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r" "$T/robolectric-config"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/robolectric-config/com/android/tools"

# unzip exits 11 (and prints a caution) when an -x pattern matches nothing: that is fine
xunzip() { local rc=0; unzip -qqo "$@" 2>/dev/null || rc=$?; [ $rc -eq 0 ] || [ $rc -eq 11 ] || return $rc; }

res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
IFS=':' read -r -a aars < "$T/aar-classpath.txt" || true   # no trailing newline: read returns 1
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d="$T/aar/$name"
  mkdir -p "$d"
  xunzip "$aar" -d "$d" -x 'jni/*' 'aidl/*' 'lint.jar' 'annotations.zip'
  # library classes go straight into target/classes: both kotlinc and javac see
  # the output dir on their classpath, and so does surefire.
  [ -f "$d/classes.jar" ] && xunzip "$d/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && xunzip "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    python3 "$BASEDIR/scripts/aapt1-compat.py" "$d/res"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class for each library package that has resources (R.txt non-empty);
  # the R.java files committed under src/main/java/androidx stay out of the build
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
    pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} \
  -F "$T/resources.ap_"

mkdir -p "$T/merged-assets"
cat > "$T/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=${assets[1]:-$T/merged-assets}
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for $APP_PACKAGE and ${#pkgs[@]} library packages"
