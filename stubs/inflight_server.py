#!/usr/bin/env python3
"""Stand-in for the company's InFlight server (InFlight.svc), which can't be had here.

A small working replacement: it binds devices to the people of its data file by registration
code and answers the app's POSTs of {"info": {"Code", "Date", "DeviceID"}} with that person's
profile, roster days and flights. Days in the data file are offsets from today; every date and
time is sent as text and as milliseconds of that wall-clock time read as UTC, as the app expects.
Bindings live while it runs. It listens on localhost only.

    python3 stubs/inflight_server.py [--port 8080] [--data stubs/inflight_data.json]
"""
import argparse
import calendar
import datetime
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def unix_ms(day, hhmm="00:00"):
    hour, minute = (int(part) for part in hhmm.split(":"))
    moment = datetime.datetime(day.year, day.month, day.day, hour, minute)
    return calendar.timegm(moment.timetuple()) * 1000


class InFlightData:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            self.people = json.load(f)["people"]
        self.bindings = {}
        now = datetime.datetime.now().replace(microsecond=0)
        self.changed = now.strftime("%Y-%m-%d %H:%M:%S")
        self.changed_unix = calendar.timegm(now.timetuple()) * 1000

    def person_by_code(self, code):
        for index, person in enumerate(self.people):
            if person["code"].lower() == code.lower():
                return index, person
        return None, None

    def stamp(self, person, record):
        record.update(LastChanged=self.changed, LastChangedUnix=self.changed_unix,
                      LastChangedBy=person.get("changedBy", "InFlight"),
                      PersonIdentifier=person["id"])
        return record

    def roster(self, person):
        today = datetime.date.today()
        days = []
        for entry in person.get("roster", []):
            day = today + datetime.timedelta(days=entry["day"])
            days.append(self.stamp(person, {
                "RosterDate": day.isoformat(), "RosterDateUnix": unix_ms(day),
                "WorkStatusCode": entry["code"], "WorkStatusName": entry["name"],
                "WorkStatusColour": entry["colour"], "WorkSiteName": entry["site"],
                "CampName": entry["camp"], "RoomName": entry["room"],
                "Identifier": "%s-R-%s" % (person["id"], day.isoformat())}))
        return days

    def flights(self, person):
        today = datetime.date.today()
        flights = []
        for number, entry in enumerate(person.get("flights", []), 1):
            day = today + datetime.timedelta(days=entry["day"])
            flights.append(self.stamp(person, {
                "FlightDate": day.isoformat(), "FlightDateUnix": unix_ms(day),
                "FlightNumber": entry["number"], "Carrier": entry["carrier"],
                "BookingStatus": entry["status"], "FromPort": entry["from"], "ToPort": entry["to"],
                "CheckIn": entry["checkin"], "CheckInUnix": unix_ms(day, entry["checkin"]),
                "Departure": entry["departure"], "DepartureUnix": unix_ms(day, entry["departure"]),
                "Arrival": entry["arrival"], "ArrivalUnix": unix_ms(day, entry["arrival"]),
                "IsCommercialFlight": bool(entry["commercial"]),
                "FlightBookingIdentifier": "%s-B-%d" % (person["id"], number),
                "Identifier": "%s-F-%d" % (person["id"], number)}))
        return flights

    def traveller(self, person):
        return self.stamp(person, dict(person["profile"]))

    def answer(self, op, info):
        """(HTTP status, JSON answer) for one request."""
        device = info.get("DeviceID", "")
        if op == "RegisterDevice":
            index, person = self.person_by_code(info.get("Code", ""))
            if person is None:
                return 200, {"Status": "invalid code"}
            if person.get("pending"):
                return 200, {"Status": "registering"}
            self.bindings[device] = index
            return 200, {"Status": "registered", "InFlightURL": ""}
        if op == "UnRegister":
            if self.bindings.pop(device, None) is None:
                return 200, {"Status": "unknown"}
            return 200, {"Status": "unregistered"}
        if op == "DeviceCheck":
            if device in self.bindings:
                return 200, {"Status": "registered", "InFlightURL": ""}
            return 200, {"Status": "unknown"}
        loaders = {"Roster": self.roster, "Flights": self.flights, "Traveller": self.traveller}
        if op not in loaders:
            return 404, {"Status": "unknown operation"}
        if device not in self.bindings:
            return 403, {"Status": "unknown"}
        return 200, loaders[op](self.people[self.bindings[device]])


def handler_for(data):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            prefix = "/InFlight.svc/"
            length = int(self.headers.get("Content-Length", 0))
            try:
                info = json.loads(self.rfile.read(length) or b"{}").get("info", {})
            except ValueError:
                info = None
            if not self.path.startswith(prefix) or info is None:
                status, body = 400, {"Status": "bad request"}
            else:
                status, body = data.answer(self.path[len(prefix):], info)
            payload = json.dumps(body).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="InFlight server stand-in")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(here, "inflight_data.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler_for(InFlightData(args.data)))
    print("InFlight server stand-in on http://localhost:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
