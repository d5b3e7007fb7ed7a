#!/usr/bin/env python3
"""Stand-in for the two outside servers the robot talks to, for runs and tests on this machine.

- The chat service: GET /query?query=...&sessionId=<Base64 name> answers
  {"result": {"fulfillment": {"speech": ...}}} made from the query and the decoded name;
  an empty query is a bad request (400, a status and no result).

Usage: python3 stubs/zalo.py PORT DATA.json
"""
import base64, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        if url.path == "/query":
            if not query.get("query"):
                return self.send(400, json.dumps({"status": {"code": 400, "errorType": "bad_request"}}))
            name = base64.b64decode(query.get("sessionId", "")).decode("utf-8", "replace")
            speech = "Chào %s, bạn vừa nói: %s" % (name, query["query"])
            return self.send(200, json.dumps({"result": {"fulfillment": {"speech": speech}}}))
        self.send(404, "{}")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
