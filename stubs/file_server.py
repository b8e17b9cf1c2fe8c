#!/usr/bin/env python3
"""Stand-in for the file server that keeps the pictures of cameras (not the real server).

Serves, on this machine, the picture sets it is given: each --set UUID=N holds N pictures that it
draws itself (small PNG images of different colours), or the picture files given with
--set UUID=FILE,FILE,... . --incomplete UUID reports that set as still arriving (50 %). Every
answer is {"result": ..., "error": ...}, with "result": null for an unknown set.

    python3 stubs/file_server.py --port 8090 --set 237e9877-e79b-12d4-a765-321741963000=3
"""
import argparse
import json
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SETS = {}
INCOMPLETE = set()


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def picture_info(uuid, number):
    return {"picture_number": number, "picture_format": "PNG",
            "received_percentage": 50 if uuid in INCOMPLETE else 100}


def set_info(uuid, fields):
    info = {"picture_set_uuid": uuid, "picture_set_size": len(SETS[uuid]),
            "pictures": [picture_info(uuid, n) for n in range(1, len(SETS[uuid]) + 1)]}
    return {key: value for key, value in info.items() if key in fields} if fields else info


class Handler(BaseHTTPRequestHandler):
    def answer(self, result, error=None, raw=None):
        body = raw if raw is not None else json.dumps({"result": result, "error": error}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream" if raw is not None else "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def unknown(self):
        self.answer(None, {"code": 404, "message": "no such picture set"})

    def do_GET(self):
        url = urlparse(self.path)
        fields = [f for f in parse_qs(url.query).get("fields", [""])[0].split(",") if f]
        parts = url.path.strip("/").split("/")
        print("REQUEST GET", self.path, flush=True)
        if parts[:5] == ["api", "v1", "pictures", "info", "full"] and len(parts) == 6:
            return self.answer(set_info(parts[5], fields)) if parts[5] in SETS else self.unknown()
        if parts[:4] == ["api", "v1", "pictures", "info"] and len(parts) == 5:
            if parts[4] not in SETS:
                return self.unknown()
            pictures = [picture_info(parts[4], n) for n in range(1, len(SETS[parts[4]]) + 1)]
            return self.answer([{k: v for k, v in p.items() if not fields or k in fields} for p in pictures])
        if parts[:4] == ["api", "v1", "pictures", "download"] and len(parts) == 6:
            pictures = SETS.get(parts[4], [])
            number = int(parts[5]) if parts[5].isdigit() else 0
            if 1 <= number <= len(pictures):
                return self.answer(None, raw=pictures[number - 1])
            self.send_response(404)
            self.end_headers()
            return None
        return self.unknown()

    def do_POST(self):
        url = urlparse(self.path)
        fields = [f for f in parse_qs(url.query).get("fields", [""])[0].split(",") if f]
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        print("REQUEST POST", self.path, json.dumps(body), flush=True)
        uuids = [u for u in body.get("picture_set_uuids", []) if u in SETS]
        if url.path.rstrip("/") != "/api/v1/pictures/info" or not uuids:
            return self.unknown()
        return self.answer([set_info(u, fields) for u in uuids])

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="File server stand-in")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--set", action="append", default=[], help="UUID=COUNT or UUID=FILE,FILE")
    parser.add_argument("--incomplete", action="append", default=[], help="UUID of a set still arriving")
    args = parser.parse_args()
    for entry in args.set:
        uuid, what = entry.split("=", 1)
        if what.isdigit():
            SETS[uuid] = [png(64, 48, ((60 * n) % 256, 120, 255 - 40 * n)) for n in range(int(what))]
        else:
            SETS[uuid] = [open(name, "rb").read() for name in what.split(",")]
    INCOMPLETE.update(args.incomplete)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("LISTENING", args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
