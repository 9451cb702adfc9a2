#!/usr/bin/env python3
"""Stand-in for the app's two servers, which can't be reached from here: the attachment server
(API_URL of BLEScanIntentSvc and DworxBLEScanResultsProcSvc) and the analytics collector
(GOOGLE_ANALYTICS_URL of DworxAnalytics). Not the real services.

POST /web/beacons/listeddyattachments takes {namespace, instance, account} and answers
{"attachments": [...]}: every attachment in attachments.json (beside this file) for that namespace
and instance, an empty list for a beacon it doesn't know.
POST /collect decodes the form body of an analytics hit, prints it and appends it as one JSON line
to hits.jsonl (beside this file), then answers 200.

Usage: python3 stubs/server.py [port]   (default 8080, on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "attachments.json")
HITS = os.path.join(HERE, "hits.jsonl")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        if self.path == "/web/beacons/listeddyattachments":
            beacon = json.loads(body)
            with open(DATA) as f:
                attachments = [a for a in json.load(f)["attachments"]
                               if a["namespace"].upper() == beacon["namespace"].upper()
                               and a["instance"].upper() == beacon["instance"].upper()]
            self.reply(200, json.dumps({"attachments": attachments}))
        elif self.path == "/collect":
            hit = dict(parse_qsl(body, keep_blank_values=True))
            print("hit:", json.dumps(hit), flush=True)
            with open(HITS, "a") as f:
                f.write(json.dumps(hit) + "\n")
            self.reply(200, "")
        else:
            self.reply(404, "")

    def reply(self, code, text):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("stub server on http://127.0.0.1:%d" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
