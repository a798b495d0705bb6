#!/usr/bin/env bash
# Android resources for the Maven build: unzips each AAR that Maven copied to target/aar (classes onto the
# class path, res/ to link), links the app's res with them into target/resources.ap_ (read by Robolectric),
# writes the R classes of the AARs' packages, and checks that aapt gives every id of the hand-written R.java.
set -euo pipefail
base=$1
out=$base/target
gen=$out/generated-sources/aapt
work=$out/aapt
rm -rf "$gen" "$work"
mkdir -p "$gen" "$work" "$out/classes" "$out/test-classes"

resdirs=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case $(basename "$aar") in
        androidx.test*) classes=$out/test-classes ;;
        *) classes=$out/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    if [ -d "$dir/res" ]; then resdirs+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done

# aapt links against the API 29 framework, which has no foregroundServiceType="specialUse".
sed 's/ *android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$work/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$gen" --output-text-symbols "$work" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's R is the hand-written one: each of its ids must be the one that aapt gave.
rm "$gen/com/ixveza/teoscontrol/R.java"
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); printf "int %s %s 0x%08x\n", type, $4, $6 }' \
    "$base/src/main/java/com/ixveza/teoscontrol/R.java" > "$work/R.java.txt"
if ! missing=$(grep -vxFf "$work/R.txt" "$work/R.java.txt"); then
    echo "aapt: every R.java id matches ($(wc -l < "$work/R.java.txt") ids)"
else
    echo "aapt: R.java ids that aapt gave otherwise:" >&2
    echo "$missing" >&2
    exit 1
fi
