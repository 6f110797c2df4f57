#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml):
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar-files (classes into target/classes),
#  2. rewrites the three things Debian's aapt v1 cannot read in the unpacked library resources,
#  3. compiles src/main/res with the libraries' resources into R.java (app and every library package) and target/resources.ap_,
#  4. lays target/src: the sources of src/main/java less the pom's excluded.sources list,
#  5. writes the Robolectric test config that points at the manifest and the resource APK.
set -euo pipefail
base=$1; excluded=${2:-}
t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
pkgs=()
resdirs=()
for f in "$t"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar); d=$t/aar/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$f")
    [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar")
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && (cd "$t/classes" && unzip -qo "$j"); done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -E -i \
        -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e '/android:lStar/d' {} +
      find "$d/res" -path '*/color*/*.xml' -exec sed -E -i -e 's# android:lStar="[^"]*"##g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    fi
    touch "$d"
  fi
  # keeps the Kotlin module files, through which Kotlin finds the AARs' top-level functions (the -ktx extensions)
  find "$t/classes/META-INF" -mindepth 1 ! -name "*.kotlin_module" -delete 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# apklibs (ActionBarSherlock) bring sources and resources: their attributes that the AARs define stand once; the
# generated BuildConfig they import is written here, and a call that a newer AutoCompleteTextView member shadows is
# pointed at the apklib's own static helper
rm -rf "$t/generated-sources/apklib"; mkdir -p "$t/generated-sources/apklib"
for f in "$t"/aar-files/*.apklib; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .apklib); d=$t/apklib/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$f")
    python3 "$base/build/dedupe-attrs.py" "$d/res" "$t"/aar/*/res
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    touch "$d"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  cp -r "$d/src/." "$t/generated-sources/apklib/"
  mkdir -p "$t/generated-sources/apklib/${p//.//}"
  printf 'package %s;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = false;\n}\n' "$p" \
    > "$t/generated-sources/apklib/${p//.//}/BuildConfig.java"
  resdirs+=(-S "$d/res"); pkgs+=("$p")
done
sw=$t/generated-sources/apklib/com/actionbarsherlock/widget/SearchView.java
[ -f "$sw" ] && sed -i 's/^\( *\)ensureImeVisible(this, true);/\1SearchView.ensureImeVisible(this, true);/' "$sw"
# own library packages that use their own R
pkgs+=(com.calrolin.bdarenaconnector tv.melsadex.sdk.android)
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
# the compiled sources: src/main/java less the excluded list (shell patterns on paths below src/main/java; * spans folders)
rm -rf "$t/src"; mkdir -p "$t/src"
read -r -d '' -a pats <<<"$excluded" || true
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while read -r p; do
  for x in "${pats[@]}"; do [[ $p == $x ]] && continue 2; done
  mkdir -p "$t/src/$(dirname "$p")"; ln -s "$base/src/main/java/$p" "$t/src/$p"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calterel.android.calterel
P
