#!/bin/sh
# Stand-in for the language server www.downloads.example (outside host): builds the folder
# android/copyscreentext/ with languages.txt (code, name and zip size, tab separated) and one zip
# per .traineddata in Debian's tessdata, then serves it on 127.0.0.1:80. stubs/hosts points the
# server's name here. Usage: stubs/langserver.sh [folder to build in, default /tmp/langserver]
set -e
root=${1:-/tmp/langserver}
rm -rf "$root"
python3 - "$root/android/copyscreentext" <<'PY'
import glob, json, os, sys, zipfile
out = sys.argv[1]
os.makedirs(out)
names = {}
if os.path.exists("/usr/share/iso-codes/json/iso_639-2.json"):
    for entry in json.load(open("/usr/share/iso-codes/json/iso_639-2.json"))["639-2"]:
        names[entry["alpha_3"]] = entry["name"].split(";")[0]
with open(os.path.join(out, "languages.txt"), "w") as listing:
    for data in sorted(glob.glob("/usr/share/tesseract-ocr/*/tessdata/*.traineddata")):
        code = os.path.basename(data)[:-len(".traineddata")]
        path = os.path.join(out, code + ".zip")
        with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as z:
            z.write(data, os.path.basename(data))
        listing.write("%s\t%s\t%d\n" % (code, names.get(code.split("_")[0], code), os.path.getsize(path)))
PY
exec python3 -m http.server 80 --bind 127.0.0.1 --directory "$root"
