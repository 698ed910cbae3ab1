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
 * A small InFlight server on localhost with its own data: one roster day, one flight and a
 * profile for the code GOOD. It records the operations asked of it.
 */
class TestServer implements AutoCloseable {
	static final long ROSTER_DAY = AppTestBase.todayPlus(1);
	static final long FLIGHT_DAY = AppTestBase.todayPlus(2);
	static final long CHANGED = AppTestBase.day(2014, 3, 5) + 7 * 3600000L;

	final List<String> ops = Collections.synchronizedList(new ArrayList<String>());
	volatile String deviceStatus = "registered";
	private final HttpServer server;

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/InFlight.svc/", exchange -> {
			String op = exchange.getRequestURI().getPath().substring("/InFlight.svc/".length());
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ops.add(op);
			byte[] body = answer(op, request).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private String answer(String op, String request) {
		String stamp = ",\"LastChanged\":\"changed\",\"LastChangedUnix\":" + CHANGED + ",\"LastChangedBy\":\"office\"";
		switch (op) {
		case "RegisterDevice":
			return request.contains("\"Code\":\"GOOD\"") ? "{\"Status\":\"registered\",\"InFlightURL\":null}"
					: "{\"Status\":\"invalid code\"}";
		case "UnRegister":
			return "{\"Status\":\"unregistered\"}";
		case "DeviceCheck":
			return "{\"Status\":\"" + deviceStatus + "\",\"InFlightURL\":\"\"}";
		case "Roster":
			return "[{\"RosterDate\":\"day\",\"RosterDateUnix\":" + ROSTER_DAY + ",\"WorkStatusCode\":\"DS\","
					+ "\"WorkStatusName\":\"Day shift\",\"WorkStatusColour\":\"Yellow\",\"WorkSiteName\":\"Red Rock\","
					+ "\"RoomName\":\"B12\",\"CampName\":\"Village\",\"Identifier\":\"R1\"" + stamp + "}]";
		case "Flights":
			return "[{\"FlightDate\":\"day\",\"FlightDateUnix\":" + FLIGHT_DAY + ",\"FlightNumber\":\"RR101\","
					+ "\"BookingStatus\":\"Confirmed\",\"CheckIn\":\"05:30\",\"CheckInUnix\":" + FLIGHT_DAY
					+ ",\"Departure\":\"06:30\",\"DepartureUnix\":" + FLIGHT_DAY + ",\"Arrival\":\"08:10\",\"ArrivalUnix\":"
					+ FLIGHT_DAY + ",\"Carrier\":\"Outback Air\",\"IsCommercialFlight\":false,\"FromPort\":\"PER\","
					+ "\"ToPort\":\"RRK\",\"FlightBookingIdentifier\":\"B1\",\"Identifier\":\"F1\"" + stamp + "}]";
		default:
			return "{\"Employer\":\"Red Rock Mining\",\"GivenName\":\"Jane\",\"Surname\":\"Smith\",\"HomePort\":\"PER\","
					+ "\"LookupName\":\"SMITH, Jane\",\"Supervisor\":\"Tom\",\"WorkGroup\":\"Processing\","
					+ "\"WorkSiteName\":\"Red Rock\",\"InFlightAdministratorEmail\":\"ann@example.com\","
					+ "\"InFlightAdministratorLookupName\":\"Ann\",\"InFlightAdministratorMobile\":\"0400\","
					+ "\"InFlightAdministratorWorkPhone\":null,\"CurrentRoster\":\"8/6\",\"Preferences\":\"\"" + stamp + "}";
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
