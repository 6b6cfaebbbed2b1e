#!/bin/bash
# Called by Maven (antrun, phase initialize) after maven-dependency-plugin copied the AARs to
# target/aar-files/{main,test}. Does what AGP would do before compilation:
#  1. unpacks each AAR; puts its classes.jar (+ libs/*.jar) into target/classes (test-only AARs
#     into target/test-classes), so that every compiler and surefire see them; rewrites the
#     library res into what aapt v1 accepts (drops -v30+ dirs, runs fix-aar-res.pl);
#  2. runs aapt (v1) over the app's res + every library's res -> resource apk + R.java for the app
#     package and for every library package;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$1; T=$2
MAIN=$BASE/src/main
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
FRAMEWORK_API=${FRAMEWORK_API:-29}
RDIR=$T/generated-sources/aapt
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

# --- sources: src/main/java and the stand-ins in stubs/android, less the first-commit files that
# build/left-out.txt names (its first column), as hard links in target/src-main -------------------
rm -rf "$T/src-main"; mkdir -p "$T/src-main"
cp -al "$MAIN/java/." "$T/src-main/"
[ -d "$BASE/stubs/android" ] && cp -al "$BASE/stubs/android/." "$T/src-main/"
sed -e 's/#.*//' -e 's/[[:space:]].*//' "$BASE/build/left-out.txt" | while read -r f; do
  [ -n "$f" ] && rm -f "$T/src-main/$f"
done

unpack() { # $1 = main|test
  # redo everything when the set of AARs changed (an upgrade must not leave old classes behind)
  local stamp; stamp=$(ls -l "$T/aar-files/main" "$T/aar-files/$1" 2>/dev/null | md5sum)
  [ "$(cat "$T/aar/$1.stamp" 2>/dev/null)" = "$stamp" ] && [ -d "$T/aar-classes/$1" ] && return 0
  rm -rf "$T/aar/$1" "$T/aar-classes/$1"; mkdir -p "$T/aar/$1" "$T/aar-classes/$1"
  for aar in "$T/aar-files/$1"/*.aar; do
    [ -e "$aar" ] || continue
    # the test-scope copy holds the main AARs too: keep only the test-only ones
    [ "$1" = test ] && [ -e "$T/aar-files/main/$(basename "$aar")" ] && continue
    local d="$T/aar/$1/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$T/aar-classes/$1"; fi
    done
    if [ -d "$d/res" ]; then
      # framework-res.apk is API 29: drop resource dirs qualified for newer APIs (-v30 and up)
      for q in "$d"/res/*-v[0-9]*; do
        [ -d "$q" ] || continue
        v=${q##*-v}; v=${v%%-*}
        if [ "$v" -gt "$FRAMEWORK_API" ] 2>/dev/null; then rm -rf "$q"; fi
      done
      perl "$BASE/build/fix-aar-res.pl" "$d/removed-attrs.txt" "$d/res"
    fi
  done
  echo "$stamp" > "$T/aar/$1.stamp"
}
unpack main
unpack test
# target/classes = AAR classes + (later) the app's own. It is rebuilt from scratch on every build:
# kapt must see the AAR classes but not stale app classes from an earlier build (Hilt would find its
# old processed-root sentinel there and skip generating the components). Hard links: cheap.
rm -rf "$T/classes" "$T/test-classes"
cp -al "$T/aar-classes/main" "$T/classes"
cp -al "$T/aar-classes/test" "$T/test-classes"

# --- resources -----------------------------------------------------------------------------
# every library's res dir (already made aapt-v1-friendly by fix-aar-res.pl) and manifest package
RES_ARGS=() PKGS=()
for d in "$T/aar/main"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
done
# aapt v1 cannot resolve forward @id references (aapt2 can): predeclare every @+id as an id resource
mkdir -p "$T/aapt/ids-res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$MAIN/res" "$T/aar/main"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/aapt/ids-res/values/ids.xml"
RES_ARGS+=(-S "$T/aapt/ids-res")
mkdir -p "$RDIR" "$T/aapt"
rm -rf "$RDIR"/*
ASSETS=()
[ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$MAIN/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  -J "$RDIR" \
  -F "$T/aapt/resources.ap_"

# R for every library package. aapt's own --extra-packages writes a full copy of the app R per
# package (59 x 2.8 MB here, far too slow to compile); instead each library R's inner classes
# extend the app R's (made non-final), so R.string.x etc. resolve by inheritance, in javac and
# in the JVM's getstatic alike.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)
APP_R="$RDIR/${APP_PKG//.//}/R.java"
cat "$T/aar/main"/*/removed-attrs.txt > "$T/aapt/removed-attrs.txt" 2>/dev/null || true
perl "$BASE/build/patch-r.pl" "$APP_R" "$T/aapt/removed-attrs.txt"
sed -i 's/public static final class \([A-Za-z_]*\) {/public static class \1 {/' "$APP_R"
# aapt v1 knows no navigation resource type: the navigation graphs live in res/xml, and R.navigation
# names each of them (the xml resource's id)
NAVS=$(grep -l '<navigation' "$MAIN"/res/xml/*.xml 2>/dev/null | xargs -r -n1 basename | sed 's/\.xml$//')
if [ -n "$NAVS" ]; then
  NAV_CLASS="    public static class navigation {"
  for n in $NAVS; do NAV_CLASS="$NAV_CLASS public static final int $n = xml.$n;"; done
  NAV_CLASS="$NAV_CLASS }" perl -0pi -e 's/\}\s*\z/$ENV{NAV_CLASS}\n}\n/' "$APP_R"
fi
TYPES=$(sed -n 's/.*public static class \([A-Za-z_]*\) {.*/\1/p' "$APP_R")
PKGS+=($(sed -e 's/#.*//' "$BASE/build/r-packages.txt"))
for pkg in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  [ "$pkg" = "$APP_PKG" ] && continue
  mkdir -p "$RDIR/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$RDIR/${pkg//.//}/R.java"
done

# --- Robolectric: where the resource apk / manifest are (as AGP's test_config.properties) --
ASSET_DIR=$MAIN/assets; [ -d "$ASSET_DIR" ] || { ASSET_DIR=$T/aapt/assets; mkdir -p "$ASSET_DIR"; }
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/aapt/resources.ap_
android_merged_manifest=$MAIN/AndroidManifest.xml
android_merged_assets=$ASSET_DIR
android_custom_package=$APP_PKG
PROPS
