#!/bin/sh
# Fetches React Native's Android classes once: they are not on Maven, but the npm tarball of
# react-native@0.70.15 holds a Maven repository under package/android, which the pom reads as a
# file:// repository at node_modules/react-native/android.
set -e
cd "$(dirname "$0")/.."
target=node_modules/react-native/android
[ -f "$target/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar" ] && exit 0
tmp=$(mktemp -d)
(cd "$tmp" && npm pack --silent react-native@0.70.15 >/dev/null)
mkdir -p node_modules/react-native
tar -xzf "$tmp"/react-native-0.70.15.tgz -C "$tmp" package/android
rm -rf "$target" && mv "$tmp/package/android" "$target"
rm -rf "$tmp"
