#!/usr/bin/env python3
"""Stand-in for the servers the app talks to (the game server, the analytics collector and the
marketing endpoint), which are not served anywhere: one small HTTP server on this machine.

It does the real work on what it is sent: it checks the hashes and tokens the app computes with
the secrets it shares with the app (read from res/values/strings.xml), keeps what it accepts, and
answers from what it stored. GET /stub/state shows what it holds. The game server's calls answer
under any base path (the app's game-URL setting can name another than /game).

    python3 stubs/server/stub_server.py [key=value ...]

Settings (key=value overrides): port, connection_status, connection_body, consumer_key, consumer_secret,
analytics_game_secret, marketing_secret_key, tapjoy_toggle, tapjoy_app_id, tapjoy_secret,
files_dir (the files /files/<path> serves).
"""
import hashlib
import json
import os
import secrets
import sys
import threading
import xml.etree.ElementTree as ElementTree
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.join(HERE, '..', '..')
OAUTH_PARAMS = ('oauth_consumer_key', 'oauth_nonce', 'oauth_signature', 'oauth_signature_method', 'oauth_timestamp')


def settings(args):
    strings = {e.get('name'): e.text or '' for e in ElementTree.parse(os.path.join(ROOT, 'res', 'values', 'strings.xml')).getroot()}
    config = {
        'port': '28480',
        'connection_status': '200',
        'connection_body': 'MLB-CONNECTED',
        'consumer_key': strings['consumer_key'],
        'consumer_secret': strings['consumer_secret'],
        'analytics_game_secret': strings['analytics_game_secret'],
        'marketing_secret_key': strings['marketing_secret_key'],
        'tapjoy_toggle': 'true',
        'tapjoy_app_id': 'tapjoy-app-id',
        'tapjoy_secret': 'tapjoy-secret',
        'files_dir': os.path.join(ROOT, 'assets', 'www', 'assets'),
    }
    for arg in args:
        key, _, value = arg.partition('=')
        if key not in config:
            sys.exit('unknown setting: ' + key)
        config[key] = value
    return config


def sha(name, text):
    return hashlib.new(name, text.encode('utf-8')).hexdigest()


class State:
    def __init__(self):
        self.lock = threading.Lock()
        self.users = {}          # userId -> {access_token, access_secret}
        self.push_tokens = {}    # userId -> push token
        self.purchases = []      # validated purchases
        self.analytics = []      # accepted log_data batches
        self.analytics_rejected = 0
        self.marketing = []      # accepted marketing payloads

    def as_json(self):
        with self.lock:
            return {'users': self.users, 'push_tokens': self.push_tokens, 'purchases': self.purchases,
                    'analytics': self.analytics, 'analytics_rejected': self.analytics_rejected, 'marketing': self.marketing}


class Handler(BaseHTTPRequestHandler):
    config = None
    state = None

    def log_message(self, fmt, *args):
        sys.stderr.write('stub_server: ' + (fmt % args) + '\n')

    def answer(self, status, body, content_type='application/json'):
        data = body if isinstance(body, bytes) else (json.dumps(body) if content_type == 'application/json' else body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def query(self):
        return {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}

    def form(self):
        length = int(self.headers.get('Content-Length') or 0)
        return {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode('utf-8')).items()}

    def signed(self, params):
        return all(params.get(p) for p in OAUTH_PARAMS) and params['oauth_consumer_key'] == self.config['consumer_key']

    def do_GET(self):
        path = urlsplit(self.path).path
        if path == '/connection':
            self.answer(int(self.config['connection_status']), self.config['connection_body'], 'text/plain')
        elif path.endswith('/auth/generateTokens'):
            self.generate_tokens(self.query())
        elif path.endswith('/auth/updateDeviceToken'):
            self.update_device_token(self.query())
        elif path.startswith('/files/'):
            self.serve_file(path[len('/files/'):])
        elif path == '/stub/state':
            self.answer(200, self.state.as_json())
        else:
            self.answer(404, {'error': 'not found'})

    def do_POST(self):
        path = urlsplit(self.path).path
        if path.endswith('/iap/validate'):
            self.validate_purchase(path, self.form())
        elif path == '/analytics':
            self.collect(self.form())
        elif path == '/marketing':
            self.marketing(self.form())
        else:
            self.answer(404, {'error': 'not found'})

    def generate_tokens(self, params):
        user_id = params.get('userId', '')
        if not self.signed(params) or not user_id or params.get('hash') != sha('sha1', self.config['consumer_secret'] + user_id):
            self.answer(401, {'error': 'invalid signature or hash'})
            return
        tokens = {'access_token': secrets.token_hex(16), 'access_secret': secrets.token_hex(16)}
        with self.state.lock:
            self.state.users[user_id] = tokens
        self.answer(200, tokens)

    def update_device_token(self, params):
        user_id, token = params.get('userId'), params.get('pushToken')
        with self.state.lock:
            known = user_id in self.state.users
            if self.signed(params) and known and token:
                self.state.push_tokens[user_id] = token
        if not self.signed(params) or not token:
            self.answer(401, {'error': 'invalid request'})
        elif not known:
            self.answer(404, {'error': 'unknown user'})
        else:
            self.answer(200, {'userId': user_id, 'pushToken': token})

    def validate_purchase(self, path, form):
        purchase = {k: form.get(k, '') for k in ('inappsignature', 'orderdata', 'userId')}
        if not all(purchase.values()):
            self.answer(400, {'error': 'signature, order data and user id are required'})
            return
        purchase['path'] = path
        with self.state.lock:
            self.state.purchases.append(purchase)
        self.answer(200, {'valid': True})

    def serve_file(self, name):
        root = os.path.realpath(self.config['files_dir'])
        path = os.path.realpath(os.path.join(root, name))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            self.answer(404, {'error': 'no such file'})
            return
        with open(path, 'rb') as f:
            self.answer(200, f.read(), 'application/octet-stream')

    def signed_data(self, form, secret):
        """The payload of a {payload, token} data field whose token is SHA-256(payload + secret), or None."""
        try:
            data = json.loads(form.get('data', ''))
            payload = data['payload']
            if data['token'] == sha('sha256', payload + secret):
                return json.loads(payload)
        except (ValueError, KeyError, TypeError):
            pass
        return None

    def collect(self, form):
        payload = self.signed_data(form, self.config['analytics_game_secret'])
        if payload is None:
            with self.state.lock:
                self.state.analytics_rejected += 1
            self.answer(200, {'errors': 1, 'error_details': ['token does not match the payload']})
            return
        with self.state.lock:
            self.state.analytics.append(payload['log_data'])
        self.answer(200, {'errors': 0})

    def marketing(self, form):
        payload = self.signed_data(form, self.config['marketing_secret_key'])
        if payload is None:
            self.answer(403, {'error': 'token does not match the payload'})
            return
        with self.state.lock:
            self.state.marketing.append(payload)
        self.answer(200, {'clientSdkKeys': {'tapjoy': {
            'servicetoggle': self.config['tapjoy_toggle'] == 'true',
            'tapjoyappid': self.config['tapjoy_app_id'],
            'tapjoysecret': self.config['tapjoy_secret']}}})


def main():
    Handler.config = settings(sys.argv[1:])
    Handler.state = State()
    server = ThreadingHTTPServer(('127.0.0.1', int(Handler.config['port'])), Handler)
    print('stub_server: listening on http://localhost:%s' % Handler.config['port'], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
