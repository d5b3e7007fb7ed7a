#!/usr/bin/env python3
"""Stand-in for the two outside servers the robot talks to, for runs and tests on this machine.

- Zalo web: / sends a visitor who has not logged in to /account/login, whose page has the phone field
  and goes on to / by itself once POST /account/confirm (standing for the confirmation on the phone)
  has confirmed the login. The chat page after it lists DATA's conversations (title, last message);
  clicking one shows #richInput, where Enter sends the text to it. The contact tab has an "Đồng ý"
  button a pending friend request; clicking one accepts that friend and shows
  #groupNameInput--change, which Enter closes. Each message sent and friend accepted is printed and
  kept: GET /log answers them, as JSON.
- The chat service: GET /query?query=...&sessionId=<Base64 name> answers
  {"result": {"fulfillment": {"speech": ...}}} made from the query and the decoded name;
  an empty query is a bad request (400, a status and no result).

Usage: python3 stubs/zalo.py PORT DATA.json
"""
import base64, html, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


LOGIN = """<!DOCTYPE html><meta charset="utf-8"><title>Zalo</title>
<input name="phone_num" placeholder="Số điện thoại">
<script>setInterval(() => fetch("/log").then(r => r.json()).then(log => log.login && (location = "/")), 500)</script>"""
CHAT = """<!DOCTYPE html><meta charset="utf-8"><title>Zalo</title>
<div id="message-tab" onclick="show(false)">Tin nhắn</div> <div id="contact-tab" onclick="show(true)">Danh bạ</div>
<div id="conversationListId">%s</div><div id="contacts" hidden>%s</div>
<input id="richInput" hidden> <input id="groupNameInput--change" hidden>
<script>
let to, rename = document.getElementById("groupNameInput--change");
const post = (path, body) => fetch(path, {method: "POST", body: JSON.stringify(body)});
const show = contact => { conversationListId.hidden = contact; contacts.hidden = !contact; };
for (const item of document.querySelectorAll(".item"))
  item.onclick = () => { to = item.querySelector(".item-title").textContent; richInput.hidden = false; };
richInput.onkeydown = e => { if (e.key == "Enter") { post("/send", {to, text: richInput.value}); richInput.value = ""; } };
for (const button of document.querySelectorAll(".fr-button"))
  button.onclick = () => { post("/accept", {name: button.dataset.name}); button.parentNode.remove(); rename.hidden = false; };
rename.onkeydown = e => { if (e.key == "Enter") rename.hidden = true; };
</script>"""
ITEM = '<div class="item"><div class="item-title">%s</div><div class="item-message">%s</div></div>'
REQUEST = '<div>%s <button class="fr-button" data-name="%s">Đồng ý</button></div>'
LOG = {"login": False, "sent": [], "accepted": []}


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
        items = "".join(ITEM % (html.escape(c["title"]), html.escape(c["message"])) for c in DATA["conversations"])
        names = [html.escape(name) for name in DATA["requests"] if name not in LOG["accepted"]]
        self.send(200, CHAT % (items, "".join(REQUEST % (name, name) for name in names)), "text/html")

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if self.path == "/account/confirm":
            LOG["login"] = True
        elif self.path == "/send":
            LOG["sent"].append(body)
        elif self.path == "/accept":
            LOG["accepted"].append(body["name"])
        print(self.path, json.dumps(body, ensure_ascii=False), flush=True)
        self.send(200, "{}")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    with open(sys.argv[2], encoding="utf-8") as data:
        DATA = dict({"conversations": [], "requests": []}, **json.load(data))
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
