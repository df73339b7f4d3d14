#!/usr/bin/env python3
"""Stand-in for the servers outside the game, for runs and tests on this machine only.

One loopback port plays two parts:
- the rank server: /wood/register.php?name=NAME&steps=S1_..._S30 stores a name and its steps
  in a plain text file (so that they outlast a restart) and answers a line of text;
  /wood/rank.php answers every stored entry as `name_s1_..._s30^`, best first (most levels
  passed, then fewest steps). The game reaches it through its Rank-Server attribute.
- the three ad networks, as an HTTP proxy (the game's JVM runs with -Dhttp.proxyHost=127.0.0.1
  -Dhttp.proxyPort=PORT, so the URLs in AdManager reach it unchanged): adfonic's /js/ page and
  mojiva's adstatic.php page answer an ad's markup; buzzcity's show.php and the ad images
  answer stubs/ad.gif. With --no-fill the pages hold no ad, as a network that has none to give.

Usage: python3 stubs/servers.py [--port 8765] [--data stubs/ranks.txt] [--no-fill]
"""
import argparse
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()


def load(path):
    """name -> list of 30 step counts (-1: level not passed)."""
    entries = {}
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            for line in f:
                fields = line.strip().split("_")
                if len(fields) == 31:
                    entries[fields[0]] = [int(s) for s in fields[1:]]
    return entries


def ranking(entries):
    def key(item):
        passed = [s for s in item[1] if s != -1]
        return (-len(passed), sum(passed), item[0])
    return "".join("_".join([name] + [str(s) for s in steps]) + "^"
                   for name, steps in sorted(entries.items(), key=key))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        host = (url.hostname or self.headers.get("Host", "")).split(":")[0]
        query = parse_qs(url.query)
        direct = self.path.startswith("/")   # not a proxy request
        if direct and url.path == "/wood/rank.php":
            with LOCK:
                self.answer(200, "text/plain; charset=utf-8", ranking(load(self.server.data)).encode("utf-8"))
        elif direct and url.path == "/wood/register.php":
            self.register(query.get("name", [""])[0], query.get("steps", [""])[0])
        elif host == "adfonic.net" and url.path.startswith("/js/"):
            self.page('<a href="http://adfonic.net/click%s"><img src="http://adfonic.net/ad.gif" alt="ad"></a>'
                      % url.path[3:])
        elif host == "www.mojiva.com" and url.path == "/adstatic.php":
            self.page('<a href="http://www.mojiva.com/click.php?site=%s"><img src="http://www.mojiva.com/ad.gif" alt="ad"></a>'
                      % query.get("site", [""])[0])
        elif url.path == "/show.php" or url.path.endswith(".gif"):
            with open(os.path.join(HERE, "ad.gif"), "rb") as f:
                self.answer(200, "image/gif", f.read())
        else:
            self.answer(404, "text/plain", b"Not found")

    def register(self, name, steps):
        name = "".join(c for c in name if c not in "_^\r\n").strip()
        fields = steps.split("_")
        try:
            counts = [int(s) for s in fields]
        except ValueError:
            counts = []
        if not name or len(counts) != 30:
            self.answer(400, "text/plain", b"Register failed: a name and 30 steps are needed.")
            return
        with LOCK:
            entries = load(self.server.data)
            entries[name] = counts
            with open(self.server.data, "w", encoding="utf-8") as f:
                for n, s in entries.items():
                    f.write("_".join([n] + [str(c) for c in s]) + "\n")
        self.answer(200, "text/plain; charset=utf-8", ("Register OK: %s" % name).encode("utf-8"))

    def page(self, markup):
        self.answer(200, "text/html; charset=utf-8", b"" if self.server.no_fill else markup.encode("utf-8"))

    def answer(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the rank server and the ad networks")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(HERE, "ranks.txt"))
    parser.add_argument("--no-fill", action="store_true")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data, server.no_fill = args.data, args.no_fill
    print("stand-in servers on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
