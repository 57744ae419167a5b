#!/usr/bin/env python3
# Stand-in for the back-end server that comb.btloader.HttpUtil calls: answers logon_new, funit, sremote
# and premote from data.json beside it; recorded remotes stay in memory. Prints one line a request.
# Usage: python3 stubs/server.py [port]   (default 8080; 0 picks a free port, printed once it listens)
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote_plus

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')) as f:
    DATA = json.load(f)
ORGS = {str(org['orgId']): org for org in DATA['orgs']}
PERSONS = {str(p['personId']): p for org in DATA['orgs'] for unit in org['units'] for p in unit['persons']}
REMOTES = {'organisation': {}, 'person': {}}


def organisation(org, units):
    return {'orgId': org['orgId'], 'orgName': org['orgName'], 'units': units}


def logon_new(name, password):
    user = DATA['users'].get(name)
    if user is None or user['password'] != password:
        return 'Error : invalid username or password', 'logon refused for ' + name
    return {'orgs': [organisation(ORGS[str(i)], []) for i in user['orgs']]}, 'logon ' + name


def funit(org_id, code):
    if org_id not in ORGS:
        return 'Error : organisation %s not found' % org_id, 'funit: no organisation ' + org_id
    units = [unit for unit in ORGS[org_id]['units'] if unit['residentCode'] == code]
    return organisation(ORGS[org_id], units), 'funit %s %s: %d found' % (org_id, code, len(units))


def record(kind, key, known, serial, remote_id):
    if key not in known:
        error = 'Error : %s %s not found' % (kind, key)
        return error, error
    remote = {'serial': serial, 'remoteId': remote_id}
    REMOTES[kind].setdefault(key, []).append(remote)
    return remote, 'recorded remote %s (id %s) on %s %s' % (serial, remote_id, kind, key)


COMMANDS = {
    'logon_new': logon_new,
    'funit': funit,
    'sremote': lambda org_id, serial, remote_id: record('organisation', org_id, ORGS, serial, remote_id),
    'premote': lambda person_id, serial, remote_id: record('person', person_id, PERSONS, serial, remote_id),
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = unquote_plus(self.path.partition('?')[2])
        command, _, args = query.partition('-')
        try:
            reply, line = COMMANDS[command](*args.split('|'))
        except (KeyError, TypeError):
            reply, line = 'Error : bad request', 'bad request ' + query
        print(line, flush=True)
        body = (reply if isinstance(reply, str) else json.dumps(reply)).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain' if isinstance(reply, str) else 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = HTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
print('listening on port %d' % server.server_address[1], flush=True)
server.serve_forever()
