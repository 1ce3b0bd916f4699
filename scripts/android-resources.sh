#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aar/{main,test} and makes the R classes and the
# resource apk with Debian's aapt (run by maven-antrun in generate-sources; see pom.xml).
set -euo pipefail
TARGET=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X="$TARGET/aar/unpacked"
mkdir -p "$X" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/aapt" "$TARGET/aapt"

res_args=(-S src/main/res)
packages=()
for scope in main test; do
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # A test-scope aar that main also has is handled as main.
    [ "$scope" = test ] && [ -e "$TARGET/aar/main/$name.aar" ] && continue
    dir="$X/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # Debian's aapt (API 29) rejects <id name="x"/> and android:lStar in the aars' values.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d'
      fi
    fi
    out="$TARGET/classes"; [ "$scope" = test ] && out="$TARGET/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK" \
  -J "$TARGET/generated-sources/aapt" -F "$TARGET/aapt/resources.apk"

# androidx.core reads ColorStateListItem_android_lStar, which aapt could not make: alias it.
grep -rl 'ColorStateListItem_lStar' "$TARGET/generated-sources/aapt" | while read -r r; do
  grep -q 'ColorStateListItem_android_lStar' "$r" || sed -i \
    's/\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' "$r"
done
