#!/usr/bin/env bash
# Build helper run by exec-maven-plugin in generate-sources (see pom.xml). Needs bash, unzip,
# Debian's aapt + android-framework-res, and the JDK's javac (passed in by the pom).
# In : target/aar/{compile,runtime,test}/*.aar (maven-dependency-plugin copy-dependencies)
# Out: AAR classes unpacked into target/classes (main) and target/test-classes (test-only AARs);
#      target/generated-sources/r/**/R.java for the app and every library package (aapt v1),
#      compiled into target/classes (test-only library packages: target/test-classes);
#      target/resources.ap_ (binary resources + compiled manifest) and
#      target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$1 OUT=$2 PKG=$3 JAVAC=$4
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: run once: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
X=$OUT/aar-x GEN=$OUT/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$OUT/classes" "$OUT/test-classes"
res_args=() main_pkgs=() test_pkgs=()
for scope in compile runtime test; do
  [ -d "$OUT/aar/$scope" ] || continue
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for aar in "$OUT/aar/$scope"/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    # a library with a non-empty R.txt reads <its package>.R at run time
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      if [ "$scope" = test ]; then test_pkgs+=("$p"); else main_pkgs+=("$p"); fi
    fi
  done
done
# Pitfall 1: aapt v1 rejects AAPT2's <id name="x"/> shorthand -> rewrite to <item type="id"/>.
find "$X" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g'
# Pitfall 2: androidx.core declares <attr name="android:lStar"/> (API 31) in styleable
# ColorStateListItem; API-29 framework-res lacks it. Drop it, then (below) alias the R field.
grep -rl --include='*.xml' 'name="android:lStar"' "$X" | xargs -r sed -i '/<attr name="android:lStar" *\/>/d'
all_pkgs=("${main_pkgs[@]}" "${test_pkgs[@]}")
# aapt v1 refuses manifest values newer than API 29: it reads a copy without them (Robolectric reads the real one).
mkdir -p "$OUT/aapt"
sed 's/ *android:foregroundServiceType="specialUse"//' "$BASE/src/main/AndroidManifest.xml" > "$OUT/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$OUT/aapt/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${all_pkgs[*]}")"
# ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar on API>=31
# (NoSuchFieldError without it): point it at the library's own lStar attr index.
find "$GEN" -name R.java -print0 | xargs -0 sed -i -E \
  's/^( *)public static final int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
rjava() { for p in "$@"; do echo "$GEN/${p//.//}/R.java"; done; }
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$OUT/classes" $(rjava "$PKG" "${main_pkgs[@]}")
if [ ${#test_pkgs[@]} -gt 0 ]; then
  "$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$OUT/test-classes" $(rjava "${test_pkgs[@]}")
fi
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res.sh: $(ls "$X" | wc -l) AARs unpacked, R for $PKG + ${#main_pkgs[@]} main + ${#test_pkgs[@]} test library packages"
