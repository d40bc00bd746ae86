#!/usr/bin/env python3
"""Stand-in for the Quabedor HTTP services the MIDlet calls outside XMPP (stubs/http-services).

Serves on 127.0.0.1 (port 8765, the JAD's Quabedor-Sms-Host / -Map-Host / -Services-Host):
  /dbrequests/retrievePasswordSMS.php?phonenumber=N  "<result>text</result>" when N is the number
      stored for an account on the local XMPP server (mod_quabedor_account's store under --data),
      else "<error>text</error>". No SMS is sent.
  /map/?lt=&lg=&a=&w=&h=&z=  a w x h PNG drawn from the coordinates: a grid, the accuracy circle
      (a metres at zoom z) and a marker in the middle. No map tiles are fetched.
  /redir/mobile/wapclient  a small page (the MIDlet only hands this address to the browser).
"""
import argparse
import glob
import math
import os
import re
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def stored_numbers(data_dir):
    """User name -> number, read from Prosody's internal storage files of the account store."""
    numbers = {}
    for path in glob.glob(os.path.join(data_dir, "*", "quabedor_account", "*.dat")):
        with open(path, encoding="utf-8", errors="replace") as f:
            match = re.search(r'\["number"\]\s*=\s*"([^"]*)"', f.read())
        if match and match.group(1):
            numbers[os.path.basename(path)[:-4].replace("%2e", ".")] = match.group(1)
    return numbers


def digits(number):
    return re.sub(r"[^0-9]", "", number or "")


def png(width, height, pixels):
    """pixels: bytearray of RGB rows."""
    raw = b"".join(b"\x00" + bytes(pixels[y * width * 3:(y + 1) * width * 3]) for y in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def draw_map(lat, lon, accuracy, width, height, zoom):
    pixels = bytearray(b"\xe8\xf0\xe0" * (width * height))

    def put(x, y, rgb):
        if 0 <= x < width and 0 <= y < height:
            pixels[(y * width + x) * 3:(y * width + x) * 3 + 3] = rgb

    # Grid lines follow the coordinates, so another position gives another picture.
    shift_x = int(lon * 1000) % 32
    shift_y = int(lat * 1000) % 32
    for y in range(height):
        for x in range(width):
            if (x + shift_x) % 32 == 0 or (y + shift_y) % 32 == 0:
                put(x, y, b"\xc8\xd0\xc0")
    metres_per_pixel = 156543.03 * math.cos(math.radians(lat)) / (2 ** zoom)
    radius = int(accuracy / metres_per_pixel) if metres_per_pixel > 0 else 0
    cx, cy = width // 2, height // 2
    if 2 < radius < 4 * max(width, height):
        for step in range(int(2 * math.pi * radius) + 1):
            angle = step / radius
            put(int(cx + radius * math.cos(angle)), int(cy + radius * math.sin(angle)), b"\x30\x60\xd0")
    for d in range(-6, 7):
        for t in (-1, 0, 1):
            put(cx + d, cy + t, b"\xd0\x20\x20")
            put(cx + t, cy + d, b"\xd0\x20\x20")
    return png(width, height, pixels)


class Handler(BaseHTTPRequestHandler):
    data_dir = None

    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path.endswith("retrievePasswordSMS.php"):
            wanted = digits(query.get("phonenumber"))
            users = [user for user, number in stored_numbers(self.data_dir).items() if wanted and digits(number) == wanted]
            if users:
                body = "<result>Your password has been sent by SMS to %s.</result>" % query.get("phonenumber")
            else:
                body = "<error>No account is registered with this number.</error>"
            self.send(body.encode(), "text/xml")
        elif url.path.rstrip("/").endswith("/map"):
            def number(key, default):
                try:
                    return float(query.get(key, default))
                except ValueError:
                    return float(default)
            width = max(1, min(1024, int(number("w", 240))))
            height = max(1, min(1024, int(number("h", 240))))
            zoom = max(1, min(17, int(number("z", 10))))
            self.send(draw_map(number("lt", 0), number("lg", 0), number("a", 0), width, height, zoom), "image/png")
        elif url.path.endswith("/wapclient"):
            self.send(b"<html><body><p>Quabedor mobile client (stand-in page).</p></body></html>", "text/html")
        else:
            self.send_error(404)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(os.environ.get("TMPDIR", "/tmp"), "quabedor-xmpp", "data"))
    args = parser.parse_args()
    Handler.data_dir = args.data
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
