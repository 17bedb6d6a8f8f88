#!/usr/bin/env python3
"""Stand-in for the Nilo Cloud service that the appliance daemon talks to.

A plain local replacement (stdlib only), state in memory, answers computed from what arrives:
the appliance API under /api/appliance/v1/, the approval and member pages, /api/session, the
device control WebSocket, and any other path as the page behind the HTTPS gateway. It reads
policy.json, site.json, logo.png and mcp.json from its data directory (each optional, reread on
every request), and an operator API under /operator/ changes its state:

  GET  /operator/state             everything the stand-in holds (devices, events, results ...)
  POST /operator/policy|site|mcp   replace that file's content for this run (JSON body)
  POST /operator/capture           {"level": "DEBUG", "captureId": UUID}: ask for an MCP capture
  POST /operator/mail              {"domain": D, "hostname": H}: a new mail setup, REQUESTED
  POST /operator/email-work        {"prompt": "...", "budgetMs": N}: queue an email work item
  POST /operator/config-available  send config.available over every control channel
  POST /operator/unclaim           the appliances are no longer claimed

Usage: stubs/cloud.py --port PORT [--data DIR]
"""
import argparse
import base64
import hashlib
import json
import os
import secrets
import struct
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API = "/api/appliance/v1/"
LOCK = threading.RLock()
TENANT = str(uuid.uuid4())
ORGANIZATION = "urn:nilo:tenant:" + TENANT
STATE = {
    "devices": {},        # sha256(credential) -> device record
    "members": {},        # sha256(member credential) -> identity
    "attempts": {},       # member attempt id -> {verifierHash, credentialHash, code}
    "sessions": {},       # auth cookie -> {user, organization}
    "processEvents": [],
    "emailWork": [],
    "emailResults": [],
    "mail": None,
    "mailReports": [],
    "capture": None,
    "captureReports": [],
    "overrides": {},
}
CONTROLS = []             # open control channels: (socket writer, lock)
DATA = "."


def digest(value):
    return hashlib.sha256(value if isinstance(value, bytes) else value.encode()).hexdigest()


def data(name, default=None):
    with LOCK:
        if name in STATE["overrides"]:
            return STATE["overrides"][name]
    try:
        with open(os.path.join(DATA, name + ".json")) as source:
            return json.load(source)
    except FileNotFoundError:
        return default


def logo():
    try:
        with open(os.path.join(DATA, "logo.png"), "rb") as source:
            return source.read()
    except FileNotFoundError:
        return None


def organization_name():
    return (data("site", {}) or {}).get("organizationName") or "Example Organization"


def identity(user, display):
    return {"user": user, "tenant": ORGANIZATION, "displayName": display,
            "organization": organization_name()}


def policy():
    """The configured policy with a revision derived from its content when it names none."""
    configured = dict(data("policy", {"enabled": []}))
    configured.setdefault("revision", str(uuid.UUID(digest(json.dumps(configured, sort_keys=True))[:32])))
    return configured


def manifest():
    site = dict(data("site", {}) or {})
    image = logo()
    site.update({"schemaVersion": 1, "mode": "tenant", "organizationName": organization_name()})
    if image is not None:
        site["logo"] = {"sha256": digest(image), "contentType": "image/png"}
    site["revision"] = digest(json.dumps(site, sort_keys=True))
    return site


class WebSocket:
    """Server side of RFC 6455 framing, enough for text, ping, pong and close."""

    def __init__(self, handler):
        self.reader, self.writer, self.lock = handler.rfile, handler.wfile, threading.Lock()

    def receive(self):
        message, kind = b"", None
        while True:
            head = self.reader.read(2)
            if len(head) < 2:
                return None, None
            final, opcode, length = head[0] & 0x80, head[0] & 0x0F, head[1] & 0x7F
            if length == 126:
                length = struct.unpack(">H", self.reader.read(2))[0]
            elif length == 127:
                length = struct.unpack(">Q", self.reader.read(8))[0]
            mask = self.reader.read(4) if head[1] & 0x80 else b"\0\0\0\0"
            payload = bytes(b ^ mask[i % 4] for i, b in enumerate(self.reader.read(length)))
            if opcode == 8:
                self.send(payload[:2], 8)
                return None, None
            if opcode == 9:
                self.send(payload, 10)
                continue
            if opcode == 10:
                continue
            kind = kind or opcode
            message += payload
            if final:
                return kind, message

    def send(self, payload, opcode=1):
        if isinstance(payload, str):
            payload = payload.encode()
        length = len(payload)
        head = bytes([0x80 | opcode])
        if length < 126:
            head += bytes([length])
        elif length < 65536:
            head += bytes([126]) + struct.pack(">H", length)
        else:
            head += bytes([127]) + struct.pack(">Q", length)
        with self.lock:
            self.writer.write(head + payload)
            self.writer.flush()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        if os.environ.get("CLOUD_STUB_QUIET") is None:
            super().log_message(format, *args)

    # ---- plumbing -------------------------------------------------------------------------
    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw) if raw else {}
        except ValueError:
            return {}

    def answer(self, status, body=None, headers=(), content_type="application/json"):
        payload = b"" if body is None else body if isinstance(body, bytes) else (
            body.encode() if isinstance(body, str) else json.dumps(body).encode())
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        if payload or status not in (204, 304):
            self.send_header("Content-Type", content_type)
        if status not in (204, 304):
            self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        if self.command != "HEAD" and status not in (204, 304):
            self.wfile.write(payload)

    def credential(self):
        value = self.headers.get("Authorization", "")
        return value[7:] if value.startswith("Bearer ") else None

    def device(self, create=False):
        credential = self.credential()
        if credential is None:
            return None
        key = digest(credential)
        with LOCK:
            if create and key not in STATE["devices"]:
                STATE["devices"][key] = {"claimed": False, "announcements": 0}
            return STATE["devices"].get(key)

    def cookies(self):
        cookies = {}
        for part in self.headers.get("Cookie", "").split(";"):
            if "=" in part:
                name, value = part.strip().split("=", 1)
                cookies[name] = value
        return cookies

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def do_HEAD(self):
        self.route()

    def do_PUT(self):
        self.route()

    def do_PATCH(self):
        self.route()

    def do_DELETE(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        path, query = url.path, parse_qs(url.query)
        if path == "/ws/device/v1/control":
            return self.control()
        if path.startswith("/operator/"):
            return self.operator(path[len("/operator/"):])
        if path.startswith(API):
            return self.api(path[len(API):])
        if path == "/appliance/link":
            return self.link(query)
        if path.startswith("/appliance/connect/"):
            return self.connect_page(path.rsplit("/", 1)[1])
        if path == "/api/session" and self.command == "HEAD":
            return self.workspace()
        return self.gateway_page(path, query)

    # ---- appliance API --------------------------------------------------------------------
    def api(self, operation):
        if operation == "announce":
            return self.announce()
        if operation == "identity":
            return self.identity()
        if operation == "session":
            return self.session()
        if operation == "complete":
            return self.complete()
        device = self.device()
        if device is None or not device["claimed"]:
            return self.answer(401, {"error": "unclaimed"})
        if operation == "services":
            return self.answer(200, policy())
        if operation == "connect":
            request = self.body()
            attempt = str(uuid.uuid4())
            with LOCK:
                STATE["attempts"][attempt] = {"verifierHash": request.get("verifierHash"),
                                              "credentialHash": request.get("credentialHash"),
                                              "code": "%06d" % secrets.randbelow(10 ** 6)}
            return self.answer(200, {"id": attempt})
        if operation == "site":
            site = manifest()
            if self.headers.get("If-None-Match") == '"%s"' % site["revision"]:
                return self.answer(304, headers=[("ETag", '"%s"' % site["revision"])])
            return self.answer(200, site, [("ETag", '"%s"' % site["revision"])])
        if operation.startswith("site/assets/"):
            image = logo()
            if image is None or digest(image) != operation.rsplit("/", 1)[1]:
                return self.answer(404)
            return self.answer(200, image, content_type="image/png")
        if operation == "process-events":
            with LOCK:
                STATE["processEvents"].append(self.body())
            return self.answer(204)
        if operation == "mail-hosting":
            return self.mail_hosting()
        if operation == "email-work/claim":
            self.body()
            with LOCK:
                pending = [item for item in STATE["emailWork"] if item["state"] == "queued"]
                if not pending:
                    return self.answer(204)
                pending[0]["state"] = "claimed"
                item = pending[0]
            return self.answer(200, {key: item[key] for key in ("id", "attempt", "budgetMs", "prompt")})
        if operation.startswith("email-work/") and operation.endswith("/complete"):
            parts = operation.split("/")
            result = self.body()
            with LOCK:
                for item in STATE["emailWork"]:
                    if item["id"] == parts[1] and item["attempt"] == parts[3] and item["state"] == "claimed":
                        item["state"] = "completed"
                        STATE["emailResults"].append(dict(result, id=item["id"]))
                        return self.answer(204)
            return self.answer(409)
        return self.answer(404)

    def announce(self):
        request = self.body()
        with LOCK:
            device = self.device(create=True)
            device.update(claimCode=request.get("code"), registration=request.get("registration"),
                          announcements=device["announcements"] + 1, announcedAt=time.time(),
                          mcpSidecars=request.get("mcpSidecars"))
            if "health" in request:
                device["health"] = request["health"]
            if "mcpReport" in request:
                STATE["captureReports"].append(request["mcpReport"])
                if STATE["capture"] and STATE["capture"].get("captureId") == request["mcpReport"].get("id"):
                    STATE["capture"] = None
            headers = [("X-Nilo-Appliance-Installation", device["installation"])] if device["claimed"] else []
            capture = STATE["capture"]
        settings = data("mcp")
        if settings is None and capture is None:
            return self.answer(204, headers=headers)
        reply = dict(settings or {"enabledSidecars": [], "gatewayEnabled": False})
        reply.setdefault("enabledSidecars", [])
        if capture is not None:
            reply["diagnostics"] = capture
        return self.answer(200, reply, headers)

    def identity(self):
        device = self.device()
        if device is not None:
            if not device["claimed"]:
                return self.answer(401)
            return self.answer(200, identity(device["user"], device["displayName"]))
        with LOCK:
            member = STATE["members"].get(digest(self.credential() or ""))
        return self.answer(200, member) if member else self.answer(401)

    def session(self):
        self.body()
        device = self.device()
        with LOCK:
            member = STATE["members"].get(digest(self.credential() or ""))
        if device is not None and device["claimed"]:
            user = identity(device["user"], device["displayName"])
        elif member is not None:
            user = member
        else:
            return self.answer(401)
        cookie = secrets.token_urlsafe(24)
        with LOCK:
            STATE["sessions"][cookie] = {"user": user["user"], "organization": ORGANIZATION}
        return self.answer(204, headers=[
            ("Set-Cookie", "auth=%s; Path=/; HttpOnly; SameSite=Lax" % cookie),
            ("Set-Cookie", "nilo_release_blue=%s; Path=/" % secrets.token_hex(4)),
            ("X-Nilo-Appliance-Organization", ORGANIZATION),
            ("X-Nilo-Appliance-User", user["displayName"])])

    def complete(self):
        request = self.body()
        if self.device() is None or not self.device()["claimed"]:
            return self.answer(401)
        with LOCK:
            attempt = STATE["attempts"].get(str(request.get("attempt")))
            if attempt is None or digest(str(request.get("verifier"))) != attempt["verifierHash"]:
                return self.answer(403)
            if request.get("code") != attempt["code"]:
                return self.answer(410)
            del STATE["attempts"][str(request.get("attempt"))]
            member = identity("urn:nilo:user:" + str(uuid.uuid4()), "Member %d" % (len(STATE["members"]) + 1))
            STATE["members"][attempt["credentialHash"]] = member
        return self.answer(200, member)

    def mail_hosting(self):
        if self.command == "GET":
            with LOCK:
                setup = STATE["mail"]
            return self.answer(200, setup) if setup else self.answer(204)
        report = self.body()
        with LOCK:
            setup = STATE["mail"]
            if setup is None or report.get("revision") != setup["revision"]:
                return self.answer(409)
            setup["stage"] = report.get("stage")
            STATE["mailReports"].append(report)
        return self.answer(204)

    # ---- pages ----------------------------------------------------------------------------
    def link(self, query):
        code = (query.get("code") or [""])[0].strip()
        if not code:
            return self.answer(200, "<form><label>Claim code <input name=code></label>"
                                    "<button>Claim</button></form>", content_type="text/html")
        with LOCK:
            for device in STATE["devices"].values():
                if device.get("claimCode") == code and not device["claimed"]:
                    device.update(claimed=True, installation=str(uuid.uuid4()),
                                  user="urn:nilo:user:" + str(uuid.uuid4()), displayName="Appliance admin")
                    return self.answer(200, "<p>Appliance claimed.</p>", content_type="text/html")
        return self.answer(404, "<p>Unknown or expired claim code.</p>", content_type="text/html")

    def connect_page(self, attempt):
        with LOCK:
            pending = STATE["attempts"].get(attempt)
        if pending is None:
            return self.answer(404, "<p>Unknown member attempt.</p>", content_type="text/html")
        return self.answer(200, "<p>Member code: <b>%s</b></p>" % pending["code"], content_type="text/html")

    def workspace(self):
        with LOCK:
            session = STATE["sessions"].get(self.cookies().get("auth"))
        if session is None:
            return self.answer(401)
        return self.answer(204 if self.headers.get("X-Nilo-Organization") == session["organization"] else 403)

    def gateway_page(self, path, query):
        """Any other path: the Cloud page behind the appliance's HTTPS gateway."""
        if self.headers.get("Upgrade", "").lower() == "websocket":
            socket = self.upgrade()
            while True:
                kind, message = socket.receive()
                if kind is None:
                    return
                socket.send(message, kind)
        if "redirect" in query:
            return self.answer(302, b"", [("Location", query["redirect"][0])])
        if path.endswith("/events"):
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.send_header("Connection", "close")
            self.end_headers()
            for number in range(3):
                self.wfile.write(b"data: event %d\n\n" % number)
                self.wfile.flush()
                time.sleep(0.2)
            self.close_connection = True
            return
        self.body()
        with LOCK:
            session = STATE["sessions"].get(self.cookies().get("auth"))
        echo = {"method": self.command, "path": self.path,
                "organization": self.headers.get("X-Nilo-Organization"),
                "cookies": self.cookies(), "session": session is not None}
        return self.answer(200, echo)

    def upgrade(self):
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        self.end_headers()
        self.close_connection = True
        return WebSocket(self)

    def control(self):
        device = self.device()
        if device is None or not device["claimed"]:
            return self.answer(401)
        socket = self.upgrade()
        with LOCK:
            CONTROLS.append(socket)
        try:
            while True:
                kind, message = socket.receive()
                if kind is None:
                    return
                hello = json.loads(message)
                if hello.get("type") == "hello":
                    accepted = hello.get("hello", {}).get("deviceId") == device["installation"]
                    socket.send(json.dumps({"type": "hello.accepted" if accepted else "hello.rejected",
                                            "deviceId": hello.get("hello", {}).get("deviceId")}))
        finally:
            with LOCK:
                CONTROLS.remove(socket)

    # ---- operator -------------------------------------------------------------------------
    def operator(self, name):
        if self.command == "GET" and name == "state":
            with LOCK:
                view = {key: value for key, value in STATE.items() if key not in ("overrides",)}
                view["tenant"] = ORGANIZATION
                view["controlChannels"] = len(CONTROLS)
                return self.answer(200, json.dumps(view, indent=2, default=str))
        request = self.body()
        with LOCK:
            if name in ("policy", "site", "mcp"):
                STATE["overrides"][name] = request
            elif name == "capture":
                STATE["capture"] = request
            elif name == "mail":
                STATE["mail"] = {"revision": str(uuid.uuid4()), "domain": request["domain"],
                                 "hostname": request["hostname"], "stage": "REQUESTED"}
            elif name == "email-work":
                STATE["emailWork"].append({"id": str(uuid.uuid4()), "attempt": str(uuid.uuid4()),
                                           "budgetMs": request.get("budgetMs", 120000),
                                           "prompt": request["prompt"], "state": "queued"})
            elif name == "unclaim":
                for device in STATE["devices"].values():
                    device["claimed"] = False
            elif name == "config-available":
                for socket in CONTROLS:
                    socket.send(json.dumps({"type": "config.available"}))
            else:
                return self.answer(404)
        return self.answer(204)


def main():
    global DATA
    parser = argparse.ArgumentParser(description="Stand-in for the Nilo Cloud service")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "cloud-data"))
    arguments = parser.parse_args()
    DATA = arguments.data
    server = ThreadingHTTPServer(("127.0.0.1", arguments.port), Handler)
    server.daemon_threads = True
    print("Cloud stand-in on http://127.0.0.1:%d (tenant %s)" % (server.server_port, ORGANIZATION), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
