#!/usr/bin/env python3
"""Stand-in for the cloud sync service that TrailCloudActivity signs in to: sign-in by email and
password (an email's first sign-in makes the account; a wrong password is refused) and each
user's trails with their revisions, saved with a revision check. Memory only.

  python3 stubs/cloud_server.py [PORT]

Serves on 127.0.0.1 at PORT, or at a free port when PORT is 0 or missing, and prints
"listening on http://127.0.0.1:PORT/". The app reaches it through the system property
bloodmark.cloud.url set to that address.
"""
import hashlib
import json
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
accounts = {}  # email -> {"salt", "hash", "uid"}
tokens = {}  # token -> uid
trails = {}  # uid -> {trail id -> {"content": {...}, "revision": n}}


def password_hash(salt, password):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000).hex()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def signed_in(self, uid):
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
        return tokens.get(token) == uid

    def do_POST(self):
        if self.path != "/signin":
            return self.reply(404, {"error": "Not found"})
        body = self.body()
        email = str(body.get("email", "")).strip().lower()
        password = str(body.get("password", ""))
        if not email or not password:
            return self.reply(400, {"error": "Enter an email and a password"})
        with lock:
            account = accounts.get(email)
            if account is None:
                salt = secrets.token_bytes(16)
                account = accounts[email] = {"salt": salt, "hash": password_hash(salt, password),
                                             "uid": secrets.token_hex(14)}
            elif password_hash(account["salt"], password) != account["hash"]:
                return self.reply(401, {"error": "Wrong email or password"})
            token = secrets.token_urlsafe(24)
            tokens[token] = account["uid"]
        self.reply(200, {"uid": account["uid"], "token": token})

    def do_GET(self):
        match = re.fullmatch(r"/users/([^/]+)/trails", self.path)
        if not match:
            return self.reply(404, {"error": "Not found"})
        uid = match.group(1)
        if not self.signed_in(uid):
            return self.reply(401, {"error": "Sign in again"})
        with lock:
            stored = trails.get(uid, {})
            self.reply(200, {id: dict(t["content"], revision=t["revision"]) for id, t in stored.items()})

    def do_PUT(self):
        match = re.fullmatch(r"/users/([^/]+)/trails/([^/]+)", self.path)
        if not match:
            return self.reply(404, {"error": "Not found"})
        uid, id = match.groups()
        if not self.signed_in(uid):
            return self.reply(401, {"error": "Sign in again"})
        body = self.body()
        content = body.get("content")
        if not isinstance(content, dict) or content.get("ownerUid") != uid:
            return self.reply(400, {"error": "Invalid trail"})
        with lock:
            user_trails = trails.setdefault(uid, {})
            current = user_trails.get(id)
            # The save names the revision it was based on: null when the trail must be new.
            if (current["revision"] if current else None) != body.get("baseRevision"):
                return self.reply(409, {"error": "The trail changed on another device"})
            revision = (current["revision"] if current else 0) + 1
            user_trails[id] = {"content": content, "revision": revision}
        self.reply(200, {"revision": revision})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(f"listening on http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()
