#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied into target/aar-main and
# target/aar-test, puts their classes on the class path (target/classes, target/test-classes) and
# makes R with Debian's aapt from the app's res/ and theirs.
set -e
cd target
res=() packages=()
for scope in main test; do
    out=classes; [ $scope = test ] && out=test-classes
    for aar in aar-$scope/*.aar; do
        dir=${aar%.aar}
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d $out
        for jar in "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $out; done
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know aapt2's shorthand <id name="x"/>.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name="([^"]*)"/<item type="id" name="\1"/g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
