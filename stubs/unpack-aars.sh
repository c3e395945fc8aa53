#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aarfiles:
# - each into $1/aar/<groupId>.<artifactId>/ (classes.jar, res/, AndroidManifest.xml), for aapt;
# - all classes.jar merged into $1/support-classes.jar (the test AARs into test-support-classes.jar);
# - recyclerview-v7's android.support.v7.widget classes (and CardView, to compile against) into
#   $1/classes, where the shade plugin relocates the former into com.ixlalor.lib.widget.recyclerview.
set -e
target="$1"
rm -rf "$target/aar" "$target/merged" "$target/merged-test"
mkdir -p "$target/aar" "$target/merged" "$target/merged-test" "$target/classes"
for aar in "$target"/aarfiles/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] || continue
    case "$name" in
        androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$target/merged-test" ;;
        *) unzip -q -o "$dir/classes.jar" -d "$target/merged" ;;
    esac
done
rm -rf "$target/merged/META-INF" "$target/merged-test/META-INF"
(cd "$target/merged" && jar cf ../support-classes.jar .)
(cd "$target/merged-test" && jar cf ../test-support-classes.jar .)
unzip -q -o "$target/aar/com.android.support.recyclerview-v7/classes.jar" 'android/support/v7/widget/*' -d "$target/classes"
unzip -q -o "$target/aar/com.android.support.cardview-v7/classes.jar" 'android/support/v7/widget/CardView*' -d "$target/classes"
