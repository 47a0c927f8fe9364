# Stand-in for the app's backend, which can't be had here: serves the search and episode services
# from catalogue.json beside this file. Run: python3 stubs/backend.py PORT (listens on 127.0.0.1).
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE = 5
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8") as f:
    CATALOGUE = json.load(f)


def search(params):
    query = params.get("query", [""])[0].casefold()
    page = max(int(params.get("page", ["1"])[0]), 1)
    found = [{k: v for k, v in e.items() if k != "episodes"} for e in CATALOGUE
             if query in (e.get("title") or e.get("name") or "").casefold()]
    pages = (len(found) + PAGE_SIZE - 1) // PAGE_SIZE
    return 200, {"page": page, "total_pages": pages,
                 "results": found[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]}


def episodes(params):
    show_id, season = int(params["id"][0]), params["season"][0]
    series = next((e for e in CATALOGUE if e["media_type"] == "tv" and e["id"] == show_id), None)
    if series is None:
        return 404, {"error": "Series not found."}
    if "episodes" not in series:
        return 404, {"error": "No matching TVmaze show was found."}
    numbered = sorted((e for e in series["episodes"].get(str(int(season)), []) if e["number"] is not None),
                      key=lambda e: e["number"])
    if not numbered:
        return 404, {"error": "No numbered TVmaze episodes found for this season."}
    return 200, numbered


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        routes = {"/_api/search.php": search, "/_api/episodes.php": episodes}
        try:
            status, body = routes[url.path](parse_qs(url.query)) if url.path in routes else (404, {"error": "Not found."})
        except (KeyError, ValueError):
            status, body = 400, {"error": "Bad request."}
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
