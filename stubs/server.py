# Stand-in: a small replacement of BabyApp's own web service, not the real one.
# Content comes from stubs/data/ (content.json + Content/ files); accounts, children, diaries and
# uploaded locations are kept in memory. Usage: python3 stubs/server.py PORT  (binds 127.0.0.1)
import base64, json, os, re, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
CONTENT = os.path.join(DATA, "Content")
with open(os.path.join(DATA, "content.json"), encoding="utf-8") as f:
	STORE = json.load(f)
LOCATIONS = {l["id"]: l for l in STORE.pop("locations")}
ACCOUNTS = {}  # email -> {"no", "password", "children": {id: row}, "diaries": {id: row}}
FILES = {}  # "Uploads/..." -> bytes
LOCK = threading.Lock()

def now():
	return time.strftime("%Y-%m-%d %H:%M:%S")

def since(t):
	# "" or unreadable means "everything"; otherwise rows stamped at or after t
	t = str(t or "").strip().replace("/", "-").replace("T", " ")[:19]
	return t if re.match(r"\d{4}-\d\d-\d\d \d\d:\d\d:\d\d$", t) else ""

def new(rows, t):
	return [r for r in rows if r["timestamp"] >= t]

def account(req):
	a = ACCOUNTS.get(str(req.get("email", "")).strip().lower())
	return a if a and a["password"] == req.get("password") else None

def num(v, kind, default=0):
	try:
		return kind(v)
	except (TypeError, ValueError):
		return default

def keep_image(item, path):
	data = base64.b64decode(item.get("image") or "")
	if not data:
		FILES.pop(path, None)
		return "null"
	FILES[path] = data
	return path

def sync(req):
	a = account(req)
	if a is None:
		return None
	for kind, fn in (("children", upload_child), ("diaries", upload_diary), ("locations", upload_location)):
		for item in (req.get("json") or {}).get(kind) or []:
			fn(dict(req, json=item))
	t = since(req.get("timestamp"))
	changed = {r["id"] for r in new(STORE["articles"], t)} | {s["parent"] for s in new(STORE["subsections"], t)}
	res = {k: new(STORE[k], t) for k in ("morearticles", "calendars", "categories", "locCat", "morecategories", "moresubsections")}
	res["articles"] = [r for r in STORE["articles"] if r["id"] in changed]
	res["subsections"] = sorted((s for s in STORE["subsections"] if s["parent"] in changed), key=lambda s: s["parent"])
	res["locations"] = new(LOCATIONS.values(), t)
	res["children"] = new(a["children"].values(), t)
	res["diaries"] = new(a["diaries"].values(), t)
	return res

def upload_diary(req):
	a = account(req)
	if a is None:
		return None
	item = req["json"]
	i = num(item.get("id"), int)
	row = {"id": i, "child": num(item.get("child"), int), "status": num(item.get("status"), int, 1),
		"date": item.get("date", ""), "text": item.get("text", ""), "timestamp": now()}
	row["image"] = keep_image(item, "Uploads/%d/Diaries/%d.jpg" % (a["no"], i))
	a["diaries"][i] = row
	return {"timestamp": row["timestamp"]}

def upload_child(req):
	a = account(req)
	if a is None:
		return None
	item = req["json"]
	i = num(item.get("id"), int)
	dob = str(item.get("dob", ""))
	m = re.match(r"(\d{4}/\d\d/\d\d)( \d\d:\d\d)?(?: 00:00:00)?$", dob)
	if m:  # kept as "yyyy/MM/dd HH:mm" or "yyyy/MM/dd"; the sign-out form adds " 00:00:00"
		dob = m.group(1) + (m.group(2) or "")
	row = {"id": i, "name": item.get("name", ""), "gender": num(item.get("gender"), int), "dob": dob,
		"weight": num(item.get("weight"), float, 0.0), "length": num(item.get("length"), float, 0.0),
		"colod": num(item.get("colod"), int, 1), "status": num(item.get("status"), int, 1), "timestamp": now()}
	row["image"] = keep_image(item, "Uploads/%d/Children/%d.jpg" % (a["no"], i))
	a["children"][i] = row
	return {"timestamp": row["timestamp"]}

def upload_location(req):
	if account(req) is None:
		return None
	item = req["json"]
	i = str(item.get("id", ""))
	if not re.match(r"[\w-]+$", i):
		return {"timestamp": ""}
	row = {"id": i, "categoryId": num(item.get("categoryId"), int), "name": item.get("name", ""),
		"longit": num(item.get("longit"), float, 0.0), "lat": num(item.get("lat"), float, 0.0),
		"description": item.get("description", ""), "status": num(item.get("status"), int, 1), "timestamp": now()}
	row["image"] = keep_image(item, "Uploads/Locations/%s.jpg" % i)
	LOCATIONS[i] = row
	return {"timestamp": row["timestamp"]}

def fetch_diaries(req):
	a = account(req)
	return None if a is None else {"diaries": list(a["diaries"].values())}

def login(req):
	return {"status": account(req) is not None}

def register(req):
	mail = str(req.get("email", "")).strip().lower()
	if not mail or not req.get("password"):
		return {"status": False, "message": "E-mail og adgangskode skal udfyldes."}
	if mail in ACCOUNTS:
		return {"status": False, "message": "Der findes allerede en bruger med denne e-mailadresse."}
	ACCOUNTS[mail] = {"no": len(ACCOUNTS) + 1, "password": req["password"], "children": {}, "diaries": {}}
	return {"status": True, "message": "Brugeren er oprettet."}

def change_password(req):
	a = ACCOUNTS.get(str(req.get("email", "")).strip().lower())
	if a is None:
		return {"status": False, "message": "Brugeren findes ikke."}
	if a["password"] != req.get("oldPassword"):
		return {"status": False, "message": "Den nuværende adgangskode er forkert."}
	a["password"] = req.get("newPassword")
	return {"status": True, "message": "Adgangskoden er ændret."}

def change_mail(req):
	old = str(req.get("oldEmail", "")).strip().lower()
	mail = str(req.get("newEmail", "")).strip().lower()
	if old not in ACCOUNTS:
		return {"status": False, "message": "Brugeren findes ikke."}
	if mail != old:
		if not mail or mail in ACCOUNTS:
			return {"status": False, "message": "E-mailadressen er allerede i brug."}
		ACCOUNTS[mail] = ACCOUNTS.pop(old)
	return {"status": True, "message": "E-mailadressen er ændret."}

def list_files(req):
	folder = os.path.realpath(os.path.join(DATA, str(req.get("folderPath", "")).replace("\\", "/")))
	if not folder.startswith(CONTENT + os.sep) or not os.path.isdir(folder):
		return []
	return sorted(n for n in os.listdir(folder) if os.path.isfile(os.path.join(folder, n)))

METHODS = {  # path -> (result key, handler)
	"Service.svc/LoginUser": ("LoginUserResult", login),
	"Service.svc/RegisterUser": ("RegisterUserResult", register),
	"Service.svc/ChangePassword": ("ChangePasswordResult", change_password),
	"Service.svc/ChangeMail": ("ChangeMailResult", change_mail),
	"Service.svc/Sync": ("SyncResult", sync),
	"Service.svc/ListFiles": ("ListFilesResult", list_files),
	"Service.svc/UploadDiary": ("UploadDiaryResult", upload_diary),
	"Service.svc/UploadPregnancy": ("UploadPregnancyResult", upload_child),
	"Service.svc/UploadLocation": ("UploadLocationResult", upload_location),
	"Service.svc/FetchDiaries": ("FetchDiariesResult", fetch_diaries),
}

class Handler(BaseHTTPRequestHandler):
	def reply(self, code, body, ctype):
		self.send_response(code)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		if self.command != "HEAD":
			self.wfile.write(body)

	def do_POST(self):
		path = unquote(urlsplit(self.path).path).lstrip("/")
		if path not in METHODS:
			return self.do_GET()
		key, fn = METHODS[path]
		try:
			req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8"))
			if not isinstance(req, dict) or not isinstance(req.get("json", {}), dict):
				raise ValueError("JSON object expected")
			with LOCK:
				res = fn(req)
		except (ValueError, KeyError, TypeError, AttributeError) as e:
			return self.reply(400, json.dumps({key: None, "message": str(e)}).encode(), "application/json; charset=utf-8")
		code = 200 if res is not None else 401
		body = {key: res} if res is not None else {key: None, "message": "Forkert e-mail eller adgangskode."}
		self.reply(code, json.dumps(body).encode(), "application/json; charset=utf-8")

	do_PUT = do_POST

	def do_GET(self):
		path = unquote(urlsplit(self.path).path).lstrip("/")
		if path in METHODS and int(self.headers.get("Content-Length") or 0):
			return self.do_POST()
		with LOCK:
			data = FILES.get(path)
		if data is None:
			full = os.path.realpath(os.path.join(DATA, path))
			if full.startswith(CONTENT + os.sep) and os.path.isfile(full):
				with open(full, "rb") as f:
					data = f.read()
		if data is None:
			return self.reply(404, b"Not found", "text/plain")
		ctype = {".html": "text/html; charset=utf-8", ".jpg": "image/jpeg", ".png": "image/png"}.get(os.path.splitext(path)[1].lower(), "application/octet-stream")
		self.reply(200, data, ctype)

	do_HEAD = do_GET

if __name__ == "__main__":
	port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
	print("BabyApp stand-in web service on http://127.0.0.1:%d/" % port, flush=True)
	ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
