#!/usr/bin/env python3
"""Stand-in for the update server, which can't be had (see README).

Serves the files of FOLDER, e.g. FOLDER/updates/desktop/version_linux_amd64.txt and
FOLDER/updates/desktop/updates_linux_amd64.jar. The program reaches it as its HTTP proxy
(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the URL in Updates stays as it is.

usage: update-server.py FOLDER [PORT]
"""
import functools
import http.server
import sys
import urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        # a proxy request names the whole URL: only its path is looked up in FOLDER
        return super().translate_path(urllib.parse.urlsplit(path).path)


port = int(sys.argv[2]) if len(sys.argv) > 2 else 8080
handler = functools.partial(Handler, directory=sys.argv[1])
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
