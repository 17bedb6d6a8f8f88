#!/usr/bin/env python3
"""Stand-in for Dovecot 2.4 (IMAP and LMTP), as the appliance starts it: dovecot -F -c CONFIG.

A plain local replacement, stdlib only, with no mail storage. It reads from the configuration
what it needs (listen, base_dir, ssl_server_cert_file, ssl_server_key_file, the imaps listener
port, passwd_file_path, log_path), binds the LMTP Unix socket BASE_DIR/lmtp (220 greeting, LHLO,
QUIT) and the IMAPS listener (TLS, "* OK" greeting, CAPABILITY, LOGOUT), and stays in the
foreground until it is stopped.
"""
import argparse
import os
import signal
import socketserver
import ssl
import sys
import threading


def settings(path):
    """Top-level "key = value" settings, plus the port of the imaps inet_listener."""
    values, blocks = {}, []
    with open(path) as config:
        for line in config:
            line = line.strip()
            if line.endswith("{"):
                blocks.append(line[:-1].strip())
            elif line == "}":
                blocks.pop()
            elif "=" in line:
                key, value = (part.strip() for part in line.split("=", 1))
                value = value[1:-1] if value.startswith('"') and value.endswith('"') else value
                if blocks and blocks[-1] == "inet_listener imaps" and key == "port":
                    values["imaps_port"] = int(value)
                elif blocks and blocks[-1] == "passdb passwd-file" and key == "passwd_file_path":
                    values[key] = value
                elif not blocks:
                    values[key] = value
    return values


class Lmtp(socketserver.StreamRequestHandler):
    def handle(self):
        self.wfile.write(b"220 %s Dovecot LMTP ready\r\n" % HOSTNAME)
        for line in self.rfile:
            command = line.strip().split(b" ", 1)[0].upper()
            if command == b"LHLO":
                self.wfile.write(b"250-%s\r\n250-8BITMIME\r\n250 PIPELINING\r\n" % HOSTNAME)
            elif command == b"QUIT":
                self.wfile.write(b"221 2.0.0 Bye\r\n")
                return
            else:
                self.wfile.write(b"502 5.5.2 Command not implemented\r\n")


class Imap(socketserver.StreamRequestHandler):
    def setup(self):
        self.request = TLS.wrap_socket(self.request, server_side=True)
        super().setup()

    def handle(self):
        self.wfile.write(b"* OK [CAPABILITY IMAP4rev1] Dovecot ready.\r\n")
        for line in self.rfile:
            parts = line.strip().split(b" ", 2)
            tag, command = parts[0], parts[1].upper() if len(parts) > 1 else b""
            if command == b"CAPABILITY":
                self.wfile.write(b"* CAPABILITY IMAP4rev1\r\n%s OK Capability completed.\r\n" % tag)
            elif command == b"LOGOUT":
                self.wfile.write(b"* BYE Logging out\r\n%s OK Logout completed.\r\n" % tag)
                return
            else:
                self.wfile.write(b"%s BAD Command not supported here.\r\n" % tag)


class UnixServer(socketserver.ThreadingMixIn, socketserver.UnixStreamServer):
    daemon_threads = True


class InetServer(socketserver.ThreadingMixIn, socketserver.TCPServer):
    daemon_threads = True
    allow_reuse_address = True


parser = argparse.ArgumentParser(description="Stand-in for Dovecot 2.4")
parser.add_argument("-F", action="store_true", help="stay in the foreground")
parser.add_argument("-c", dest="config", required=True)
arguments = parser.parse_args()
config = settings(arguments.config)
HOSTNAME = config.get("hostname", "localhost").encode()
if not os.access(config["passwd_file_path"], os.R_OK):
    sys.exit("Fatal: passwd-file %s is not readable" % config["passwd_file_path"])
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(config["ssl_server_cert_file"], config["ssl_server_key_file"])
os.makedirs(config["base_dir"], mode=0o700, exist_ok=True)
lmtp_path = os.path.join(config["base_dir"], "lmtp")
if os.path.exists(lmtp_path):
    os.unlink(lmtp_path)
lmtp = UnixServer(lmtp_path, Lmtp)
os.chmod(lmtp_path, 0o600)
imap = InetServer((config["listen"], config.get("imaps_port", 993)), Imap)
with open(config.get("log_path", os.devnull), "a") as log:
    log.write("master: Dovecot v2.4 stand-in starting up for imap, lmtp on %s\n" % config["listen"])
print("Dovecot stand-in: imaps on %s:%d, lmtp on %s" % (
    config["listen"], imap.server_address[1], lmtp_path), flush=True)


def stop(*_):
    os.unlink(lmtp_path)
    os._exit(0)


signal.signal(signal.SIGTERM, stop)
signal.signal(signal.SIGINT, stop)
threading.Thread(target=lmtp.serve_forever, daemon=True).start()
imap.serve_forever()
