#!/bin/sh
# Android resource/AAR step of the Maven build (exec-maven-plugin, phase generate-sources).
#   sh build/android-prepare.sh <basedir> <build-dir> <framework-res.apk> <extra-R-packages>
# Input: maven-dependency-plugin copy-dependencies (includeTypes=aar) has copied the AARs to
#   <build-dir>/aar/main/*.aar   (compile + runtime scope)
#   <build-dir>/aar/test/*.aar   (all scopes; only the test-only ones are used)
# It:
#   1. unzips each AAR into <build-dir>/aar/{main,test}/x/<name>/ (plexus-archiver cannot unpack .aar);
#   2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs:
#      target/test-classes), which are on the javac/kotlinc/surefire class paths;
#   3. rewrites the AAR values XML that Debian's aapt v1 rejects (build/aar-res-fix.sed);
#   4. runs aapt once: R.java (same IDs) for the app package, the extra packages and every AAR
#      package that has an R.txt, plus <build-dir>/resources.ap_ that Robolectric loads.
# It does nothing when resources.ap_ is newer than every input (incremental builds).
set -eu
BASE=$1; OUT=$2; FW=$3; APP_EXTRA=$4
GEN=$OUT/generated-sources/r
STAMP=$OUT/resources.ap_

if [ -f "$STAMP" ] && [ -d "$GEN" ] && \
   [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" "$OUT/aar" "$0" \
           "$BASE/build/aar-res-fix.sed" -newer "$STAMP" -print -quit)" ]; then
  exit 0
fi

rm -rf "$GEN" "$STAMP"; mkdir -p "$GEN" "$OUT/classes" "$OUT/test-classes"

for s in main test; do
  rm -rf "$OUT/aar/$s/x"; mkdir -p "$OUT/aar/$s/x"
  for a in "$OUT"/aar/$s/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar)
    [ "$s" = test ] && [ -f "$OUT/aar/main/$n.aar" ] && continue
    unzip -qo "$a" -d "$OUT/aar/$s/x/$n"
    dest=$OUT/classes; [ "$s" = test ] && dest=$OUT/test-classes
    [ -f "$OUT/aar/$s/x/$n/classes.jar" ] && unzip -qo "$OUT/aar/$s/x/$n/classes.jar" -d "$dest"
    for j in "$OUT/aar/$s/x/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  done
done

SARGS=""; PKGS=$APP_EXTRA
for d in "$OUT"/aar/main/x/*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E -f "$BASE/build/aar-res-fix.sed" {} +
    # aapt v1 wants an id declared (@+id) before a layout refers to it
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    SARGS="$SARGS -S $d/res"
  fi
  # a library whose R.txt is non-empty reads <its package>.R at run time
  if [ -s "$d/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    PKGS="$PKGS:$pkg"
  fi
done
PKGS=$(echo "$PKGS" | tr ':' '\n' | sed '/^$/d' | sort -u | paste -sd: -)

AARGS=""; [ -d "$BASE/src/main/assets" ] && AARGS="-A $BASE/src/main/assets"

# app res first: with several -S the leftmost wins
if ! aapt package -f -m --auto-add-overlay \
      -M "$BASE/src/main/AndroidManifest.xml" \
      -S "$BASE/src/main/res" $SARGS $AARGS \
      -I "$FW" \
      -J "$GEN" \
      -F "$STAMP" \
      --extra-packages "$PKGS"; then
  echo "aapt failed: aapt package -f -m --auto-add-overlay -M $BASE/src/main/AndroidManifest.xml -S $BASE/src/main/res $SARGS -I $FW -J $GEN -F $STAMP --extra-packages $PKGS" >&2
  rm -f "$STAMP"
  exit 1
fi
