#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks their classes, and aapt packages their res/ with
# src/main/res for Robolectric and gives their R classes.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target; res=(); pkgs=()
mkdir -p $t/r $t/aar-x
for a in $(sed -n "s/.*\\\\:aar=//p" $t/deps); do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # This aapt knows API 29: no v30+ folders or android:lStar; ids as items.
    rm -rf "$d"/res/*-v3?
    find "$d/res" -name '*.xml' -exec sed -i '/android:lStar/d; s/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
grep -v dataExtractionRules src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" -J $t/r -F $t/resources.ap_ \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/r/dev/velberen/compass/R.java # src/main/java holds the app's R
find $t/r -name R.java | xargs javac -nowarn -d $t/classes
