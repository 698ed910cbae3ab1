/*
 * Answers each request by the operation named after /InFlight.svc/ in its path: it reads the body,
 * records the operation, and writes a JSON reply built for that operation. Tests may change
 * deviceStatus and flights between requests and read ops while requests are handled. The handler
 * runs on the HTTP server's own thread, so those fields are volatile or synchronized.
 */
package com.weltanix.inflight;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small InFlight server on localhost with its own data: one roster day, the flights (one unless a
 * test sets them) and a profile for the code GOOD. It records the operations asked of it.
 */
class TestServer implements AutoCloseable {
	/**
	 * Tomorrow and the day after, computed once when the class loads.
	 */
	static final long ROSTER_DAY = AppTestBase.todayPlus(1);
	static final long FLIGHT_DAY = AppTestBase.todayPlus(2);
	/**
	 * 07:00 on 5 March 2014, the stamp each last-update line shows.
	 */
	static final long CHANGED = AppTestBase.day(2014, 3, 5) + 7 * 3600000L;
	/**
	 * Appended to every record, so all of them carry the same LastChangedUnix.
	 */
	private static final String STAMP = ",\"LastChanged\":\"changed\",\"LastChangedUnix\":" + CHANGED + ",\"LastChangedBy\":\"office\"";

	final List<String> ops = Collections.synchronizedList(new ArrayList<String>());
	volatile String deviceStatus = "registered";
	/**
	 * By default a single flight departing at FLIGHT_DAY itself.
	 */
	volatile String flights = "[" + flight("RR101", FLIGHT_DAY, FLIGHT_DAY) + "]";
	private final HttpServer server;

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port; url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/InFlight.svc/", exchange -> {
			// The path after the service prefix names the operation, so /InFlight.svc/Roster gives
			// Roster.
			String op = exchange.getRequestURI().getPath().substring("/InFlight.svc/".length());
			// The body is read in full before replying; only RegisterDevice looks at it.
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Recorded before answering, so a test polling ops can see it before the app has the
			// reply.
			ops.add(op);
			byte[] body = answer(op, request).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The length is sent up front because the body is already built.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	String url() {
		// The port comes from the bound address, since the system chose it.
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** One flight as the server sends it, checking in, leaving and arriving at departureUnix. */
	static String flight(String number, long day, long departureUnix) {
		// The day and the three times are separate values, so a flight can belong to one day yet
		// leave hours later, as in the past-day sync test.
		return "{\"FlightDate\":\"day\",\"FlightDateUnix\":" + day + ",\"FlightNumber\":\"" + number + "\","
				+ "\"BookingStatus\":\"Confirmed\",\"CheckIn\":\"05:30\",\"CheckInUnix\":" + departureUnix
				+ ",\"Departure\":\"06:30\",\"DepartureUnix\":" + departureUnix + ",\"Arrival\":\"08:10\",\"ArrivalUnix\":"
				+ departureUnix + ",\"Carrier\":\"Outback Air\",\"IsCommercialFlight\":false,\"FromPort\":\"PER\","
				+ "\"ToPort\":\"RRK\",\"FlightBookingIdentifier\":\"B1\",\"Identifier\":\"F1\"" + STAMP + "}";
	}

	private String answer(String op, String request) {
		switch (op) {
		case "RegisterDevice":
			// Accepts only the exact text "Code":"GOOD" in the request body; any other body gets
			// the invalid code status.
			return request.contains("\"Code\":\"GOOD\"") ? "{\"Status\":\"registered\",\"InFlightURL\":null}"
					: "{\"Status\":\"invalid code\"}";
		case "UnRegister":
			return "{\"Status\":\"unregistered\"}";
		case "DeviceCheck":
			// The status is read from deviceStatus at request time.
			return "{\"Status\":\"" + deviceStatus + "\",\"InFlightURL\":\"\"}";
		case "Roster":
			return "[{\"RosterDate\":\"day\",\"RosterDateUnix\":" + ROSTER_DAY + ",\"WorkStatusCode\":\"DS\","
					+ "\"WorkStatusName\":\"Day shift\",\"WorkStatusColour\":\"Yellow\",\"WorkSiteName\":\"Red Rock\","
					+ "\"RoomName\":\"B12\",\"CampName\":\"Village\",\"Identifier\":\"R1\"" + STAMP + "}]";
		case "Flights":
			return flights;
		default:
			// Any other operation, Traveller among them, gets the profile record.
			return "{\"Employer\":\"Red Rock Mining\",\"GivenName\":\"Jane\",\"Surname\":\"Smith\",\"HomePort\":\"PER\","
					+ "\"LookupName\":\"SMITH, Jane\",\"Supervisor\":\"Tom\",\"WorkGroup\":\"Processing\","
					+ "\"WorkSiteName\":\"Red Rock\",\"InFlightAdministratorEmail\":\"ann@example.com\","
					+ "\"InFlightAdministratorLookupName\":\"Ann\",\"InFlightAdministratorMobile\":\"0400\","
					+ "\"InFlightAdministratorWorkPhone\":null,\"CurrentRoster\":\"8/6\",\"Preferences\":\"\"" + STAMP + "}";
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
	}
}
