#!/bin/bash
# Called by exec-maven-plugin in generate-sources (arg: project base dir), after
# maven-dependency-plugin copied every AAR (transitive too; main scope -> target/aar/main,
# test-only -> target/aar/test).
#  1. unzips each AAR once; patches its res for aapt 1 (Debian's aapt 10, framework API 29)
#  2. AAR classes.jar + libs/*.jar -> target/aar-classes/{main,test} (kotlinc -classpath) and
#     copies into target/classes / target/test-classes (javac, kapt, surefire)
#  3. aapt: R.java for the app package AND every AAR package (target/generated-sources/r),
#     resource APK target/resources.ap_ (resources.arsc + compiled XML + manifest + assets)
#  4. com/android/tools/test_config.properties for Robolectric's binary resource mode
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T="$BASE/target"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

# maven-dependency-plugin copied the .aar files (groupId.artifactId-version.aar): unzip each once
for aarfile in "$T"/aar/*/*.aar; do
  [ -e "$aarfile" ] || continue
  d="${aarfile%.aar}"
  [ -d "$d" ] && continue
  unzip -qo "$aarfile" -d "$d"; rm -rf "$d/jni" "$d/lint.jar"
  # AARs' merged values.xml is written for aapt2; rewrite the two aapt2-only forms for aapt 1:
  #   <id name="x"/>  ->  <item type="id" name="x"/>
  #   <attr format="float" name="android:alpha"/> (re-declared format of a framework attr) -> no format
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # resources for API 30+ (e.g. values-v31 -> @android:color/system_*) cannot link against API 29
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  fi
done

# AAR classes go to target/aar-classes/{main,test} (given to kotlinc with -classpath: kotlinc cannot
# resolve nested library classes from its own output dir) and are copied into target/classes
# (main) / target/test-classes (test-only AARs) for javac and surefire.
unpack_classes() { # $1 = dir of unpacked AARs, $2 = class dir for kotlinc, $3 = output dir to copy into
  [ -d "$1" ] || return 0
  rm -rf "$2"; mkdir -p "$2" "$3"
  for aar in "$1"/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class" "$2/META-INF/versions"
  cp -a "$2/." "$3/"
}
unpack_classes "$T/aar/main" "$T/aar-classes/main" "$T/classes"
unpack_classes "$T/aar/test" "$T/aar-classes/test" "$T/test-classes"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for aar in "$T"/aar/main/*/; do
  # the old support library's resources clash with androidx.core's; its classes need none of them
  case "$aar" in */com.android.support.*) ;; *) [ -d "$aar"res ] && RES_ARGS+=(-S "$aar"res) ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
# aapt 1 rejects a forward reference "@id/x" to an id that is only created later by "@+id/x"
# (aapt2 accepts it; AARs are built with aapt2): declare every @+id of every res dir up front.
IDS="$T/generated-res/ids"; rm -rf "$IDS"; mkdir -p "$IDS/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i=1; i<${#RES_ARGS[@]}; i+=2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES_ARGS[$i]}" || true; done \
    | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/values/ids.xml"
RES_ARGS+=(-S "$IDS")
# assets: the app's first, then every AAR's (aapt 1 takes one -A)
ASSETS="$T/generated-assets"; rm -rf "$ASSETS"; mkdir -p "$ASSETS"
[ -d "$BASE/src/main/assets" ] && cp -a "$BASE/src/main/assets/." "$ASSETS/"
for aar in "$T"/aar/main/*/; do [ -d "$aar"assets ] && cp -rn "$aar"assets/. "$ASSETS/"; done
ASSET_ARGS=(); [ -n "$(ls -A "$ASSETS")" ] && ASSET_ARGS=(-A "$ASSETS")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" ${ASSET_ARGS[@]+"${ASSET_ARGS[@]}"} \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA"
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "build-res: $(ls -d "$T"/aar/main/*/ | wc -l) main AARs, $(ls -d "$T"/aar/test/*/ 2>/dev/null | wc -l) test AARs, R for ${#PKGS[@]} packages"
