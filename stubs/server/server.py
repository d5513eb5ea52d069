#!/usr/bin/env python3
"""Stand-in for an Xtream-Codes-style IPTV server (none can be had here), Python 3 stdlib only.

Usage: python3 server.py PORT [catalogue.json]   (listens on 127.0.0.1:PORT)

Answers from the catalogue and each request: player_api.php (login and the actions the app calls),
xmltv.php, the stream URLs /live, /movie, /series and /timeshift (a small MPEG-TS test pattern made
once with ffmpeg; live is streamed in real time, looped, for up to 10 minutes) and /img/<kind>/<id>.png
(a solid-colour PNG whose colour depends on the id). Each channel's programmes are laid out from its
titles and lengths, starting at local midnight two days back, so past, current and future ones exist.
"""
import base64, json, os, struct, subprocess, sys, tempfile, time, zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

PORT = int(sys.argv[1])
CAT = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")))
ACC = CAT["account"]
BASE = f"http://127.0.0.1:{PORT}"
LIVE = {str(s["stream_id"]): s for s in CAT["live_streams"]}
VOD = {str(s["stream_id"]): s for s in CAT["vod_streams"]}
SERIES = {str(s["series_id"]): s for s in CAT["series"]}
# episode id "<series id><season><episode, 2 digits>" -> (series, season, episode, title)
EPISODES = {f"{s['series_id']}{n}{e:02d}": (s, n, e, t)
            for s in CAT["series"] for n, titles in enumerate(s["seasons"], 1) for e, t in enumerate(titles, 1)}
SAMPLE_SECONDS = 60
SAMPLE = os.path.join(tempfile.gettempdir(), f"xtream-stand-in-sample-{SAMPLE_SECONDS}s.ts")
if not os.path.exists(SAMPLE):
    subprocess.run(["ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10",
                    "-t", str(SAMPLE_SECONDS), "-c:v", "mpeg2video", "-f", "mpegts", SAMPLE + ".part"], check=True)
    os.replace(SAMPLE + ".part", SAMPLE)
try:
    TIMEZONE = os.environ.get("TZ") or open("/etc/timezone").read().strip()
except OSError:
    TIMEZONE = time.strftime("%Z")


def midnight(days=0):
    return datetime.combine(datetime.now().date() + timedelta(days=days), datetime.min.time()).timestamp()


def programmes(ch, start, end):
    """(start, stop, title) of the channel's programmes that overlap [start, end), epoch seconds."""
    t, out = midnight(-2), []
    while t < end:
        for title, minutes in ch["programmes"]:
            if t + minutes * 60 > start and t < end:
                out.append((int(t), int(t + minutes * 60), title))
            t += minutes * 60
    return out


def description(ch, title):
    return f"{title} on {ch['name']}."


def listing(ch, p, now):
    b64, local = (lambda s: base64.b64encode(s.encode()).decode()), (lambda t: datetime.fromtimestamp(t).strftime("%Y-%m-%d %H:%M:%S"))
    return {"id": f"{ch['stream_id']}{p[0]}", "epg_id": ch["epg_channel_id"], "title": b64(p[2]), "lang": "en",
            "start": local(p[0]), "end": local(p[1]), "description": b64(description(ch, p[2])),
            "channel_id": ch["epg_channel_id"], "start_timestamp": str(p[0]), "stop_timestamp": str(p[1]),
            "now_playing": int(p[0] <= now < p[1]), "has_archive": int(p[1] <= now)}


def public(item, **extra):
    """A catalogue item as the API lists it: without the catalogue-only keys, plus the given fields."""
    return {**{k: v for k, v in item.items() if k not in ("programmes", "info", "seasons")}, **extra}


def img(kind, id):
    return f"{BASE}/img/{kind}/{id}.png"


def png(key, w, h):
    rgb = zlib.crc32(key.encode()).to_bytes(4, "big")[1:]
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\x00" + rgb * w) * h)) + chunk(b"IEND", b""))


def login():
    now = time.time()
    return {"user_info": {**ACC, "auth": 1, "active_cons": "0", "is_trial": "0", "allowed_output_formats": ["m3u8", "ts"]},
            "server_info": {"url": "127.0.0.1", "port": str(PORT), "https_port": "", "server_protocol": "http",
                            "rtmp_port": "", "timezone": TIMEZONE, "timestamp_now": int(now),
                            "time_now": datetime.fromtimestamp(now).strftime("%Y-%m-%d %H:%M:%S")}}


def episode(eid):
    s, n, e, title = EPISODES[eid]
    return {"id": eid, "episode_num": e, "title": f"{s['name']} - S{n:02d}E{e:02d} - {title}",
            "container_extension": s.get("container_extension", "mp4"), "season": n, "custom_sid": "", "added": "1600000000",
            "info": {"movie_image": img("episode", eid), "plot": f"{title}: episode {e} of season {n}.", "duration": "00:45:00"}}


def series_info(q):
    s = SERIES.get(q.get("series_id"))
    if s is None:
        return {"seasons": {}, "info": {}, "episodes": {}}
    return {"seasons": {str(n): {"name": f"Season {n}", "season_number": n, "episode_count": len(t), "cover": img("series", s["series_id"])}
                        for n, t in enumerate(s["seasons"], 1)},
            "info": public(s, cover=img("series", s["series_id"])),
            "episodes": {str(n): [episode(eid) for eid, v in EPISODES.items() if v[0] is s and v[1] == n] for n in range(1, len(s["seasons"]) + 1)}}


def vod_info(q):
    s = VOD.get(q.get("vod_id"))
    if s is None:
        return {"info": {}, "movie_data": {}}
    return {"info": {**s["info"], "name": s["name"], "rating": s["rating"], "movie_image": img("movie", s["stream_id"])},
            "movie_data": public(s, stream_type="movie")}


def short_epg(q, today_only):
    ch, now = LIVE.get(q.get("stream_id")), time.time()
    if ch is None:
        return {"epg_listings": []}
    ps = programmes(ch, midnight(), midnight(1)) if today_only else programmes(ch, now, now + 86400)[:int(q.get("limit", 4))]
    return {"epg_listings": [listing(ch, p, now) for p in ps]}


def by_category(q, items):
    return [i for i in items if q.get("category_id") in (None, i["category_id"])]


ACTIONS = {
    "get_live_categories": lambda q: CAT["live_categories"],
    "get_vod_categories": lambda q: CAT["vod_categories"],
    "get_series_categories": lambda q: CAT["series_categories"],
    "get_live_streams": lambda q: by_category(q, [public(s, num=i, stream_type="live", stream_icon=img("live", s["stream_id"]), tv_archive=1,
                                                         tv_archive_duration=2, added="1600000000", custom_sid="", direct_source="")
                                                  for i, s in enumerate(CAT["live_streams"], 1)]),
    "get_vod_streams": lambda q: by_category(q, [public(s, num=i, stream_type="movie", stream_icon=img("movie", s["stream_id"]), added="1600000000")
                                                 for i, s in enumerate(CAT["vod_streams"], 1)]),
    "get_series": lambda q: by_category(q, [public(s, num=i, cover=img("series", s["series_id"]))
                                            for i, s in enumerate(CAT["series"], 1)]),
    "get_vod_info": vod_info,
    "get_series_info": series_info,
    "get_short_epg": lambda q: short_epg(q, False),
    "get_simple_data_table": lambda q: short_epg(q, True),
}


def xmltv():
    now = time.time()
    stamp = lambda t: datetime.fromtimestamp(t).astimezone().strftime("%Y%m%d%H%M%S %z")
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="xtream-stand-in">']
    out += [f'<channel id={quoteattr(ch["epg_channel_id"])}><display-name>{escape(ch["name"])}</display-name>'
            f'<icon src="{img("live", ch["stream_id"])}"/></channel>' for ch in CAT["live_streams"]]
    out += [f'<programme start="{stamp(b)}" stop="{stamp(e)}" channel={quoteattr(ch["epg_channel_id"])}>'
            f'<title lang="en">{escape(t)}</title><desc lang="en">{escape(description(ch, t))}</desc></programme>'
            for ch in CAT["live_streams"] for b, e, t in programmes(ch, midnight(-2), now + 86400)]
    return "\n".join(out + ["</tv>"]).encode()


class Handler(BaseHTTPRequestHandler):

    def send(self, code, body, ctype, **headers):
        self.send_response(code)
        for k, v in {"Content-Type": ctype, "Content-Length": str(len(body)), **headers}.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        authed = (q.get("username"), q.get("password")) == (ACC["username"], ACC["password"])
        if parts[0] == "player_api.php":
            action = q.get("action")
            if action is not None and action not in ACTIONS:
                return self.send_error(400, "unknown action")
            reply = {"user_info": {"auth": 0}} if not authed else login() if action is None else ACTIONS[action](q)
            self.send(200, json.dumps(reply).encode(), "application/json")
        elif parts[0] == "xmltv.php":
            self.send(200, xmltv(), "application/xml") if authed else self.send_error(403)
        elif parts[0] in ("live", "movie", "series", "timeshift") and len(parts) >= 4:
            self.stream(parts[0], parts[1], parts[2], parts[-1].split(".")[0])
        elif parts[0] == "img" and len(parts) == 3:
            self.send(200, png(url.path, 96, 96) if parts[1] == "live" else png(url.path, 120, 180), "image/png")
        else:
            self.send_error(404)

    def stream(self, kind, user, password, id):
        if (user, password) != (ACC["username"], ACC["password"]):
            return self.send_error(403)
        if id not in {"live": LIVE, "timeshift": LIVE, "movie": VOD, "series": EPISODES}[kind]:
            return self.send_error(404)
        if kind != "live":
            return self.send(200, open(SAMPLE, "rb").read(), "video/mp2t", **{"X-Content-Duration": str(SAMPLE_SECONDS)})
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.end_headers()
        ffmpeg = subprocess.Popen(["ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-stream_loop", "-1", "-i", SAMPLE,
                                   "-c", "copy", "-t", "600", "-f", "mpegts", "-"], stdout=subprocess.PIPE)
        try:
            while chunk := ffmpeg.stdout.read1(65536):
                self.wfile.write(chunk)
        except OSError:
            pass  # the client went away
        finally:
            ffmpeg.kill()
            ffmpeg.wait()


if __name__ == "__main__":
    print(f"Xtream stand-in on {BASE}, account {ACC['username']}/{ACC['password']}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
