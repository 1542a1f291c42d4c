-- Sample timetable for the bundled york.db: invented stops, routes and times, not a real
-- timetable. Built into res/raw/york.db by the build (see pom.xml).
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE stops (_id INTEGER PRIMARY KEY, stop_name TEXT, lat REAL, long REAL);
CREATE TABLE headsigns (_id INTEGER PRIMARY KEY, route_num TEXT, headsign TEXT);
CREATE TABLE stop_seq (headsign_id INTEGER, stop_code INTEGER, stop_seq INTEGER);
CREATE TABLE stop_times (stop_code INTEGER, headsign_id INTEGER, service_id INTEGER, arrival INTEGER);
CREATE INDEX stop_times_stop ON stop_times (stop_code, service_id, arrival);
CREATE TABLE favsearch (_id INTEGER PRIMARY KEY, stop_name TEXT);
CREATE TABLE route_favsearch (_id INTEGER PRIMARY KEY, headsign TEXT);

INSERT INTO stops VALUES
	(1001, 'York University Commons', 43.7740, -79.5040),
	(1002, 'Keele St / Murray Ross Pkwy', 43.7705, -79.4985),
	(1003, 'Keele St / Finch Ave', 43.7630, -79.4910),
	(1004, 'Keele St / Steeles Ave', 43.7840, -79.4980),
	(1005, 'Steeles Ave / Jane St', 43.7795, -79.5220),
	(1006, 'Jane St / Shoreham Dr', 43.7700, -79.5180),
	(1007, 'Jane St / Finch Ave', 43.7590, -79.5150),
	(1008, 'Pioneer Village Station', 43.7770, -79.5100),
	(1009, 'Highway 7 / Jane St', 43.7900, -79.5260),
	(1010, 'Highway 7 / Keele St', 43.7960, -79.5040),
	(1011, 'St. John''s Sideroad / O''Connor Gate', 43.7680, -79.5060),
	(1012, 'Northwest Gate', 43.7790, -79.5120),
	(1013, 'Richmond Hill Centre', 43.8400, -79.4270);

INSERT INTO headsigns VALUES
	(1, '11', '11 Keele North - Steeles'),
	(2, '11', '11 Keele South - Finch'),
	(3, '20', '20 Jane North - Highway 7'),
	(4, '20', '20 Jane South - Finch'),
	(5, '77', '77 Highway 7 East - Richmond Hill'),
	(6, '77', '77 Highway 7 West - Jane'),
	(7, '3', '3 Campus Loop - St. John''s'),
	(8, '3', '3 Campus Loop - Commons');

INSERT INTO stop_seq VALUES
	(1, 1003, 1), (1, 1002, 2), (1, 1001, 3), (1, 1004, 4),
	(2, 1004, 1), (2, 1001, 2), (2, 1002, 3), (2, 1003, 4),
	(3, 1007, 1), (3, 1006, 2), (3, 1008, 3), (3, 1005, 4), (3, 1009, 5),
	(4, 1009, 1), (4, 1005, 2), (4, 1008, 3), (4, 1006, 4), (4, 1007, 5),
	(5, 1009, 1), (5, 1010, 2), (5, 1013, 3),
	(6, 1013, 1), (6, 1010, 2), (6, 1009, 3),
	(7, 1001, 1), (7, 1008, 2), (7, 1011, 3),
	(8, 1011, 1), (8, 1008, 2), (8, 1001, 3);

-- Trips on every service day (1 weekday, 2 Saturday, 3 Sunday/holidays) from early morning
-- until after midnight (arrivals past 86400 are hours past 24), two minutes between stops.
-- Stop 1012 has no departures at all.
INSERT INTO stop_times
	WITH RECURSIVE
		service(service_id, first_trip, headway) AS (VALUES (1, 18000, 900), (2, 19800, 1200), (3, 21600, 1800)),
		trip(service_id, start, headway) AS (
			SELECT service_id, first_trip, headway FROM service
			UNION ALL
			SELECT service_id, start + headway, headway FROM trip WHERE start + headway <= 91800)
	SELECT stop_seq.stop_code, stop_seq.headsign_id, trip.service_id,
		trip.start + (stop_seq.headsign_id % 4) * 180 + (stop_seq.stop_seq - 1) * 120
	FROM trip, stop_seq;

-- The file change counter must differ from that of the empty database the app opens first
-- (see DatabaseHelper.createDataBase): this last write moves it on.
PRAGMA user_version = 2;
