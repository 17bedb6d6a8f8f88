#!/usr/bin/env python3
"""Stand-in for the MCP authorization authority that the appliance asks on a Unix socket.

A plain local replacement, stdlib only. It speaks the newline-delimited JSON, version 1, that
the appliance sends: "mcp.resource-metadata" answers the protected-resource metadata of the
caller's resource; "mcp.authorize" answers 401 with a Bearer challenge pointing at that metadata
when the caller's token is not one this authority issued, and otherwise a distinct Bearer grant
for each sidecar asked. The tokens it issued are the --token values (one random token, printed at
start, when none is given).

Usage: stubs/mcp-authority.py --socket PATH [--token TOKEN ...] [--issuer URL]
"""
import argparse
import hashlib
import json
import os
import secrets
import socketserver
from urllib.parse import urljoin

METADATA_PATH = "/.well-known/oauth-protected-resource/mcp"


def answer(request):
    resource = request.get("resource", "")
    challenge = 'Bearer resource_metadata="%s", scope="mcp"' % urljoin(resource, METADATA_PATH)
    if request.get("operation") == "mcp.resource-metadata":
        return {"version": 1, "status": 200, "metadata": {
            "resource": resource, "authorization_servers": [ARGUMENTS.issuer],
            "bearer_methods_supported": ["header"], "scopes_supported": ["mcp"]}}
    if request.get("operation") != "mcp.authorize":
        return {"version": 1, "status": 400}
    authorization = request.get("authorization") or ""
    token = authorization[7:] if authorization.startswith("Bearer ") else None
    if token not in TOKENS:
        return {"version": 1, "status": 401, "wwwAuthenticate": challenge}
    grants = [{"processId": sidecar["processId"], "endpoint": sidecar["endpoint"],
               "authorization": "Bearer grant-" + hashlib.sha256(
                   (token + "\n" + sidecar["processId"]).encode()).hexdigest()}
              for sidecar in request.get("sidecars", [])]
    print("authorize %s %s: %d grants" % (request.get("method"), request.get("name"), len(grants)), flush=True)
    return {"version": 1, "status": 200, "resource": resource, "wwwAuthenticate": challenge, "grants": grants}


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline(256 * 1024)
        try:
            reply = answer(json.loads(line))
        except ValueError:
            reply = {"version": 1, "status": 400}
        self.wfile.write((json.dumps(reply) + "\n").encode())


class Server(socketserver.ThreadingMixIn, socketserver.UnixStreamServer):
    daemon_threads = True


parser = argparse.ArgumentParser(description="Stand-in for the MCP authorization authority")
parser.add_argument("--socket", required=True)
parser.add_argument("--token", action="append", default=[])
parser.add_argument("--issuer", default="http://localhost:9000/")
ARGUMENTS = parser.parse_args()
TOKENS = set(ARGUMENTS.token) or {secrets.token_urlsafe(24)}
if os.path.exists(ARGUMENTS.socket):
    os.unlink(ARGUMENTS.socket)
server = Server(ARGUMENTS.socket, Handler)
print("MCP authority on %s; tokens: %s" % (ARGUMENTS.socket, " ".join(sorted(TOKENS))), flush=True)
server.serve_forever()
