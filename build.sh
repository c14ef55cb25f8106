#!/usr/bin/env bash
# Runs at generate-sources (pom.xml): unpacks the libraries copied to target/libs onto the classpath
# and compiles the resources, the app's and the libraries', with Debian's aapt.
set -euo pipefail
out=target/classes
mkdir -p $out target/aar target/assets target/generated-sources/aapt
res=() packages=()
for lib in target/libs/*; do
  case $lib in
    *.jar) unzip -qo "$lib" -d $out ;;
    *.aar)
      dir=target/aar/$(basename "$lib" .aar)
      rm -rf "$dir" && unzip -qo "$lib" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
      if [ -d "$dir/res" ]; then
        # aapt v1 reads neither aapt2's short id items nor attributes newer than its framework.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/aapt -F target/resources.ap_
# The committed R.java stays the app's R.
rm target/generated-sources/aapt/com/example/findmycarapp/R.java
