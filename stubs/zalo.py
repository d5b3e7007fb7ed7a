#!/usr/bin/env python3
"""Stand-in for the two outside servers the robot talks to, for runs and tests on this machine.

- Zalo web: / sends a visitor who has not logged in to /account/login, whose page has the phone field
  and goes on to / by itself once POST /account/confirm (standing for the confirmation on the phone)
  has confirmed the login. GET /log answers what has happened, as JSON.
- The chat service: GET /query?query=...&sessionId=<Base64 name> answers
  {"result": {"fulfillment": {"speech": ...}}} made from the query and the decoded name;
  an empty query is a bad request (400, a status and no result).

Usage: python3 stubs/zalo.py PORT DATA.json
"""
import base64, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


LOGIN = """<!DOCTYPE html><meta charset="utf-8"><title>Zalo</title>
<input name="phone_num" placeholder="Số điện thoại">
<script>setInterval(() => fetch("/log").then(r => r.json()).then(log => log.login && (location = "/")), 500)</script>"""
LOG = {"login": False}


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
        if url.path == "/log":
            return self.send(200, json.dumps(LOG, ensure_ascii=False))
        if url.path == "/account/login":
            return self.send(200, LOGIN, "text/html")
        if url.path != "/":
            return self.send(404, "{}")
        if not LOG["login"]:
            self.send_response(302)
            self.send_header("Location", "/account/login")
            return self.end_headers()
        self.send(200, "<!DOCTYPE html><title>Zalo</title>", "text/html")

    def do_POST(self):
        if self.path == "/account/confirm":
            LOG["login"] = True
            print("login confirmed", flush=True)
        self.send(200, "{}")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
