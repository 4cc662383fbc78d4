#!/usr/bin/env bash
# Android resource / AAR step for the Maven build (called by maven-antrun-plugin
# in generate-sources; can also be run by hand after `mvn generate-sources`).
#
#   android-build.sh <project basedir> <project build dir>
#
# Needs: aapt + /usr/share/android-framework-res/framework-res.apk
#        (apt-get install -y aapt android-framework-res), unzip, java.
# Env (set by the pom): MERGER_CP = class path of com.android.tools.build:manifest-merger
#
# Does:
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar-files/<scope>/
#  2. unpacks classes.jar (+ libs/*.jar) of compile/runtime AARs into target/classes and
#     of test AARs into target/test-classes (so kotlinc, javac and surefire see them)
#  3. merges src/main/AndroidManifest.xml (+ src/test/AndroidManifest.xml as overlay) with all
#     AAR manifests (Google's manifest-merger) -> target/android/AndroidManifest.xml
#  4. aapt: app res + every AAR's res -> target/android/resources.ap_ and R.java for the
#     app package and, via --extra-packages, for every AAR package that has an R.txt
#  5. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$(cd "$2" && pwd)
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MIN_SDK=${ANDROID_MIN_SDK:-26}
TARGET_SDK=${ANDROID_TARGET_SDK:-34}

: "${MERGER_CP:?MERGER_CP (class path of manifest-merger) is set by the pom; run mvn generate-sources}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

A=$OUT/android                       # work dir
GEN=$OUT/generated-sources/aapt      # R.java
TCFG=$OUT/generated-test-resources/android/com/android/tools
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP_MANIFEST" | head -1)

# unzip that tolerates warnings (exit 1, e.g. an empty classes.jar) and exclude patterns
# matching nothing (exit 11)
xunzip() {
  local rc=0 err
  err=$(unzip -qq -o "$@" 2>&1 >/dev/null) || rc=$?
  case $rc in 0|1|11) ;; *) echo "$err" >&2; return "$rc" ;; esac
}

# ---- 1+2: explode AARs (skipped when the set of AAR files is unchanged) -------------
stamp=$(cd "$OUT/aar-files" && find . -name '*.aar' -printf '%p %s %T@\n' | sort | md5sum | cut -d' ' -f1)
if [ "$(cat "$A/.aar-stamp" 2>/dev/null)" != "$stamp" ] || [ ! -d "$OUT/classes" ]; then
  rm -rf "$A/aar"; mkdir -p "$A/aar" "$OUT/classes" "$OUT/test-classes"
  for scope_dir in "$OUT"/aar-files/*/; do
    scope=$(basename "$scope_dir")
    case $scope in test) dest=$OUT/test-classes ;; *) dest=$OUT/classes ;; esac
    for aar in "$scope_dir"*.aar; do
      [ -e "$aar" ] || continue
      d=$A/aar/$scope/$(basename "$aar" .aar)
      mkdir -p "$d"
      xunzip "$aar" -d "$d" -x 'lint.jar' 'jni/*' 'baseline-prof.txt' 'annotations.zip' 'inspector.jar'
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then
          xunzip "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'
        fi
      done
    done
  done
  mkdir -p "$A"; echo "$stamp" > "$A/.aar-stamp"
fi

# ---- 3: manifest merge ---------------------------------------------------------------
libs=()
for m in "$A"/aar/*/*/AndroidManifest.xml; do libs+=("$m"); done
mkdir -p "$A"
# src/test/AndroidManifest.xml (optional) is merged as an overlay: test-only components
# (e.g. stand-in providers) reach the Robolectric apk but not src/main.
overlay_args=()
[ -f "$BASE/src/test/AndroidManifest.xml" ] && overlay_args=(--overlays "$BASE/src/test/AndroidManifest.xml")
java -cp "$MERGER_CP" com.android.manifmerger.Merger \
  --main "$APP_MANIFEST" "${overlay_args[@]}" \
  --libs "$(IFS=:; echo "${libs[*]}")" \
  --property PACKAGE="$APP_PKG" \
  --property MIN_SDK_VERSION="$MIN_SDK" --property TARGET_SDK_VERSION="$TARGET_SDK" \
  --remove-tools-declarations \
  --log WARNING \
  --out "$A/AndroidManifest.xml"

# ---- 4: resources --------------------------------------------------------------------
# aapt (API 29 framework) does not know attrs newer than API 29 (e.g. android:lStar from
# androidx.core): drop declarations/items that name such an attr from copies of the AAR res.
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$A/framework-attrs.txt"
rm -rf "$A/res"; mkdir -p "$A/res"
res_args=(-S "$BASE/src/main/res")
extra_pkgs=()
for d in "$A"/aar/*/*/; do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class is needed for every library whose R.txt lists symbols
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then extra_pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$A/res/$name"
    res_args+=(-S "$A/res/$name")
  fi
done
used=$(grep -rhoE '(name="android:[A-Za-z0-9_]+"|\?android:(attr/)?[A-Za-z0-9_]+)' "$A/res" 2>/dev/null \
       | sed -E 's/name="android:([A-Za-z0-9_]+)"/\1/; s/\?android:(attr\/)?//' | sort -u || true)
unknown=$(comm -23 <(echo "$used") "$A/framework-attrs.txt" | grep . || true)
if [ -n "$unknown" ]; then
  alt=$(echo "$unknown" | paste -sd'|')
  echo "android-build: dropping attrs unknown to the API-29 framework-res: $alt"
  { grep -rlE "android:($alt)\b" "$A/res" || true; } | xargs -r sed -i -E \
    -e "/<attr name=\"android:($alt)\"[^>]*\/>/d" \
    -e "/<item name=\"android:($alt)\">.*<\/item>/d"
fi
# aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/> for aapt (v1)
{ grep -rlE '<id name="' "$A/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")
extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd:)

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$A/AndroidManifest.xml" "${res_args[@]}" "${assets_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$A/resources.ap_"

# ---- 5: Robolectric config ------------------------------------------------------------
# binary resources mode reads android_resource_apk (+ the manifest compiled into it);
# android_merged_resources is only consulted by the legacy resources mode.
mkdir -p "$TCFG" "$A/assets"
ASSETS_DIR=$A/assets; [ -d "$BASE/src/main/assets" ] && ASSETS_DIR=$BASE/src/main/assets
cat > "$TCFG/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$ASSETS_DIR
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-build: $(ls "$GEN" -R | grep -c 'R.java') R classes, apk $(du -h "$A/resources.ap_" | cut -f1)"
