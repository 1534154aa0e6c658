#!/bin/bash
# Run by Maven before compiling: unpacks each AAR that copy-dependencies left in target/aar, puts its
# classes in target/classes, and has aapt make R (the app's and each AAR's) and the resource apk.
set -e
cd target
mkdir -p classes gen
res=() packages=()
for aar in aar/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir"
	unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	[ -s "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.apk \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
