-- The lookup database that DatabaseHelper copies from the app's assets (Common.LOOKUP_DB).
-- The build turns this file into the asset with sqlite3.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE Servers (
    id INTEGER PRIMARY KEY,
    Name TEXT,
    Url TEXT,
    SortOrder INTEGER
);
-- id 2 is the app's default server; Urls have no trailing slash
INSERT INTO Servers (id, Name, Url, SortOrder) VALUES (2, 'InFlight', 'http://localhost:8080', 1);
INSERT INTO Servers (id, Name, Url, SortOrder) VALUES (1, 'InFlight (port 8081)', 'http://localhost:8081', 2);

CREATE TABLE Traveller (
    Employer TEXT,
    GivenName TEXT,
    Surname TEXT,
    HomePort TEXT,
    LookupName TEXT,
    Supervisor TEXT,
    WorkGroup TEXT,
    WorkSiteName TEXT,
    InFlightAdministratorEmail TEXT,
    InFlightAdministratorLookupName TEXT,
    InFlightAdministratorMobile TEXT,
    InFlightAdministratorWorkPhone TEXT,
    CurrentRoster TEXT,
    Preferences TEXT,
    Identifier TEXT,
    LastChanged TEXT,
    LastChangedUnix INTEGER,
    LastChangedBy TEXT
);

CREATE TABLE Flights (
    FlightDate TEXT,
    FlightDateUnix INTEGER,
    FlightNumber TEXT,
    BookingStatus TEXT,
    CheckIn TEXT,
    CheckInUnix INTEGER,
    Departure TEXT,
    DepartureUnix INTEGER,
    Arrival TEXT,
    ArrivalUnix INTEGER,
    Carrier TEXT,
    IsCommercialFlight INTEGER,
    FromPort TEXT,
    ToPort TEXT,
    PersonIdentifier TEXT,
    FlightBookingIdentifier TEXT,
    Identifier TEXT,
    LastChanged TEXT,
    LastChangedUnix INTEGER,
    LastChangedBy TEXT
);

CREATE TABLE Roster (
    RosterDate TEXT,
    RosterDateUnix INTEGER,
    WorkStatusCode TEXT,
    WorkStatusName TEXT,
    WorkStatusColour TEXT,
    WorkSiteName TEXT,
    RoomName TEXT,
    CampName TEXT,
    PersonIdentifier TEXT,
    Identifier TEXT,
    LastChanged TEXT,
    LastChangedUnix INTEGER,
    LastChangedBy TEXT
);

-- Roster days and flights as one list of dated items; the millis are wall-clock times read as UTC.
-- Flights come first, so a date's roster day follows its flights, as InFlight.loadScheduleItem merges them
CREATE VIEW Schedule AS
SELECT date(FlightDateUnix / 1000, 'unixepoch') AS Date,
       'Travel' AS RosterType,
       NULL AS WorkCode, NULL AS WorkCodeDescription, '' AS WorkCodeColour,
       FlightNumber AS Flight, BookingStatus AS Status, CheckIn, Departure, Arrival,
       Carrier, IsCommercialFlight AS Commercial, FromPort, ToPort,
       NULL AS Camp, NULL AS Room,
       NULL AS InComingRemarks, NULL AS OutgoingRemark,
       LastChanged AS Updated
FROM Flights
UNION ALL
SELECT date(RosterDateUnix / 1000, 'unixepoch'),
       'Roster',
       WorkStatusCode,
       WorkStatusName,
       IFNULL(WorkStatusColour, ''),
       NULL, NULL, NULL, NULL, NULL,
       NULL, NULL, NULL, NULL,
       CampName, RoomName,
       NULL, NULL,
       LastChanged
FROM Roster;
