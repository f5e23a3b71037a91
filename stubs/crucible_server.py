#!/usr/bin/env python3
"""Stand-in for a Crucible server's REST service, for trying and testing the client here.
Usage: crucible_server.py PORT USER:PASSWORD...  (PORT 0 picks a free port, printed first.)
Reviews are held in memory. There is no connector (404), so the client's licence check refuses."""
import base64, json, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qsl
from xml.sax.saxutils import escape

# state -> {transition's display name: new state}
TRANSITIONS = {"Draft": {"Approve": "Review", "Abandon": "Dead"}, "Review": {"Summarize": "Summarize", "Abandon": "Dead"},
	"Summarize": {"Close": "Closed", "Reopen": "Review"}, "Closed": {"Reopen": "Review"}, "Dead": {"Reopen": "Review"}}
reviews, counts = {}, {}

def to_xml(tag, value):
	if isinstance(value, dict):
		inner = "".join(to_xml(key, item) for key, item in value.items())
	elif isinstance(value, list):
		inner = "".join(to_xml(tag[:-1] + "Data", item) for item in value)
	else:
		inner = escape(json.dumps(value) if isinstance(value, bool) else str(value))
	return "<%s>%s</%s>" % (tag, inner, tag)

class Handler(BaseHTTPRequestHandler):
	def reply(self, code, tag, body):
		xml = tag != "error" and "xml" in self.headers.get("Accept", "")
		data = (to_xml(tag, body) if xml else json.dumps(body)).encode()
		self.send_response(code)
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def fail(self, code, message):
		self.reply(code, "error", {"error": message})

	def handle_request(self):
		auth = self.headers.get("Authorization", "")
		if not auth.startswith("Basic ") or base64.b64decode(auth[6:]).decode() not in USERS:
			return self.fail(401, "Authentication failed")
		url = urlparse(self.path)
		query = dict(parse_qsl(url.query))
		match = re.fullmatch(r"/rest-service/reviews-v1(?:/([^/]+))?(?:/(\w+))?", url.path)
		key, sub = match.groups() if match else ("", "")
		route = (self.command, key, sub)
		if route == ("GET", "versionInfo", None):
			return self.reply(200, "versionInfo", {"releaseNumber": "4.8.0", "buildDate": "2026-03-15"})
		if route == ("GET", None, None):
			return self.reply(200, "reviews", [r for r in reviews.values() if query.get("state", r["state"]) == r["state"]])
		if route == ("POST", None, None):
			data = json.loads(self.rfile.read(int(self.headers["Content-Length"]))).get("reviewData", {})
			project = data.get("projectKey")
			counts[project] = counts.get(project, 0) + 1
			key = "%s-%d" % (project, counts[project])
			review = {name: data.get(name, "") for name in ("name", "description", "type", "jiraIssueKey", "creator", "author", "moderator")}
			reviews[key] = dict(review, permaId={"id": key}, projectKey=project, state="Review" if data.get("state") == "Review" else "Draft",
				allowReviewersToJoin=bool(data.get("allowReviewersToJoin")), comments=[])
			return self.reply(201, "reviewData", reviews[key])
		review = reviews.get(key)
		if review is None:
			return self.fail(404, "Not found: " + url.path)
		allowed = TRANSITIONS[review["state"]]
		route = (self.command, sub)
		if route == ("GET", None):
			return self.reply(200, "reviewData", review)
		if route == ("GET", "comments"):
			return self.reply(200, "comments", review["comments"])
		if route == ("GET", "transitions"):
			return self.reply(200, "transitions", {"transitionData": [
				{"name": "action:%sReview" % name.lower(), "displayName": name} for name in allowed]})
		if route == ("POST", "transition"):
			for name, state in allowed.items():
				if query.get("action") == "action:%sReview" % name.lower():
					review["state"] = state
					return self.reply(200, "reviewData", review)
			return self.fail(400, "Transition %s is not allowed from state %s" % (query.get("action"), review["state"]))
		if route == ("DELETE", None):
			if review["state"] not in ("Dead", "Closed"):
				return self.fail(400, "Review in state %s cannot be deleted" % review["state"])
			del reviews[key]
			return self.reply(200, "deleted", {})
		self.fail(404, "Not found: " + url.path)

	do_GET = do_POST = do_DELETE = handle_request

	def log_message(self, *args):
		pass

USERS = set(sys.argv[2:])
server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(server.server_port, flush=True)
server.serve_forever()
