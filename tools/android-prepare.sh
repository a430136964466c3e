#!/bin/bash
# Build step (generate-sources): unpacks the AAR libraries (jetifying those built for the old support library),
# puts their classes into target/classes, compiles the resources with aapt into target/app.ap_ and generates the
# R classes and BuildConfig into target/generated-sources/android.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
WORK=$T/aar-unpacked
GEN=$T/generated-sources/android
CLS=$T/classes
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$WORK" "$GEN" "$CLS/META-INF/services"

if [ ! -f "$WORK/.done" ]; then
  rm -rf "$WORK"/*
  jetify=()
  for aar in "$AARS"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -p "$aar" classes.jar > "$WORK/tmp.jar" 2>/dev/null || true
    if [ "$(unzip -p "$WORK/tmp.jar" 2>/dev/null | grep -ac 'android/support/')" != 0 ]; then
      jetify+=("$aar" "$WORK/$name.aar")
    else
      unzip -q -o "$aar" -d "$WORK/$name"
    fi
  done
  rm -f "$WORK/tmp.jar"
  if [ ${#jetify[@]} -gt 0 ]; then
    java -cp "$T/jetifier/*" tools/Jetify.java "${jetify[@]}"
    for ((i = 1; i < ${#jetify[@]}; i += 2)); do
      out=${jetify[$i]}
      unzip -q -o "$out" -d "${out%.aar}"
      rm -f "$out"
    done
  fi
  # Debian's aapt does not take <id name="..."/> in values files.
  # Nor a format on a framework attribute in a styleable, nor a unitless dimen, nor a reference to an id that a later line of the layout
  # creates.
  find "$WORK" -path '*/res/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+)</dimen>#<item name="\1" type="dimen" format="float">\2</item>#g' {} +
  find "$WORK" -path '*/res/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  # The library classes go to target/classes, so that kotlinc, javac and surefire see them; service files are merged.
  rm -rf "$WORK/services"; mkdir -p "$WORK/services"
  for d in "$WORK"/*/; do
    name=$(basename "$d")
    [ "$name" = services ] && continue
    for jar in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$jar" ] || continue
      tmp=$(mktemp -d)
      unzip -q -o "$jar" -d "$tmp"
      if [ -d "$tmp/META-INF/services" ]; then
        for s in "$tmp"/META-INF/services/*; do cat "$s" >> "$WORK/services/$(basename "$s")"; echo >> "$WORK/services/$(basename "$s")"; done
        rm -rf "$tmp/META-INF/services"
      fi
      for m in "$tmp"/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$tmp/META-INF/${name}_$(basename "$m")"; done
      cp -r "$tmp"/. "$CLS"/
      rm -rf "$tmp"
    done
  done
  cp "$WORK"/services/* "$CLS/META-INF/services/" 2>/dev/null || true
  touch "$WORK/.done"
fi

# Resources: the app's first, then each library's; R for the app, the libraries and the packages whose R the code reads.
res=(-S src/main/res)
pkgs=com.vk.sdk:com.melvevex.uihelplib
for d in "$WORK"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$GEN"; mkdir -p "$GEN/com/melvevex/stickersvk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" "${res[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" -J "$GEN" -F "$T/app.ap_"

cat > "$GEN/com/melvevex/stickersvk/BuildConfig.java" <<'JAVA'
package com.melvevex.stickersvk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melvevex.stickersvk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 81;
    public static final String VERSION_NAME = "81";
}
JAVA
