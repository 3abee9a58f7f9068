/*
 * Runs every fetch task end to end against a local DataService on a free port, answering from a
 * temporary folder. Each test writes a body with serve, passes the returned URL as the task's
 * first parameter, runs the task and then the main looper with run, and reads what the listener
 * stored in a Got holder. The uid and key in SignedHttpFetcher's static fields must equal the ones
 * the service was started with, or every answer becomes a status error. Expected dates are built
 * with at, in the offset the body states or implies.
 */
package com.jalvirix.lib.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.jalvirix.lib.api.TPAirDaily;
import com.jalvirix.lib.api.TPAirHourly;
import com.jalvirix.lib.api.TPAirQuality;
import com.jalvirix.lib.api.TPAirRankingCity;
import com.jalvirix.lib.api.TPChineseCalendarDate;
import com.jalvirix.lib.api.TPCityInformation;
import com.jalvirix.lib.api.TPDrivingRestriction;
import com.jalvirix.lib.api.TPLifeSuggestion;
import com.jalvirix.lib.api.TPMoonInformation;
import com.jalvirix.lib.api.TPSunInformation;
import com.jalvirix.lib.api.TPWeatherAlarm;
import com.jalvirix.lib.api.TPWeatherDaily;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dataservice.DataService;

/**
 * Each task run as a caller runs it: execute → SignedHttpFetcher → the data service stand-in →
 * listener, with the body each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/**
	 * Tolerance for double comparisons; the bodies hold exact small decimals, so any real mismatch
	 * is far larger.
	 */
	private static final double DELTA = 1e-9;
	/**
	 * Only the offset is given: dates without their own offset, such as forecast days or sunrise
	 * times, are expected in it, so a day comes out at that day's midnight at +08:00.
	 */
	private static final String LOCATION = "{\"timezone_offset\": \"+08:00\"}";
	/**
	 * Every value differs, so a field read from the wrong key fails assertCity; it serves both the
	 * city search and the ranking's location.
	 */
	private static final String CITY = "{\"id\": \"WX4FBXXFKE4F\", \"name\": \"北京\", \"country\": \"CN\","
			+ " \"path\": \"北京,中国\", \"timezone\": \"Asia/Shanghai\", \"timezone_offset\": \"+08:00\"}";
	/**
	 * The seven readings are 1 to 7 in field order, so a swapped mapping shows in assertCityAir as
	 * the index that differs.
	 */
	private static final String CITY_AIR = "{\"aqi\": 1, \"pm25\": 2, \"pm10\": 3, \"so2\": 4, \"no2\": 5,"
			+ " \"co\": 6, \"o3\": 7, \"quality\": \"良\", \"last_update\": \"2026-12-15T08:00:00+0800\"}";
	/**
	 * A station gives only aqi, station and last_update; its hour differs from the city's, so the
	 * two entries can't be mistaken for each other.
	 */
	private static final String STATION_AIR = "{\"aqi\": 11, \"station\": \"东城\","
			+ " \"last_update\": \"2026-12-15T09:00:00+0800\"}";

	/**
	 * Started anew for each test; port() gives the port the URLs need.
	 */
	private DataService service;
	/**
	 * The service answers a request with the file whose name is the URL's path.
	 */
	private Path dataFolder;

	/** Holds what a listener received. */
	private static class Got<T> {
		/**
		 * Listener lambdas write here because a lambda can't assign the test's local variables;
		 * tests read it after run has returned.
		 */
		T result;
		String error;
	}

	/** Under Robolectric, after its security providers are in place. */
	@Before
	public void startStandIn() throws Exception {
		// A fresh folder per test, so a body written by one test never answers another.
		dataFolder = Files.createTempDirectory("data");
		// Port 0 lets the system pick a free port; the uid and key must match the two fields set
		// below, since the service answers any other signature with a status that the tasks report
		// as an error.
		service = new DataService(0, dataFolder, "test-uid", "test-key");
		SignedHttpFetcher.userId = "test-uid";
		SignedHttpFetcher.secretKey = "test-key";
		// Without it the fetcher's HTTPS connections would not trust the service's certificate and
		// every task would fail at the handshake.
		HttpsURLConnection.setDefaultSSLSocketFactory(DataService.sslContext().getSocketFactory());
	}

	@After
	public void stopStandIn() {
		// Each test starts its own server, so each must be stopped here.
		service.stop();
	}

	/** Writes body where the stand-in serves name, and returns its URL. */
	private String serve(String name, String body) throws Exception {
		// Files.write replaces an existing file, so serving the same name again changes what the
		// same URL returns, as the life suggestion test does.
		Files.write(dataFolder.resolve(name), body.getBytes(StandardCharsets.UTF_8));
		// The name becomes the request path, which the service resolves inside dataFolder.
		return "https://localhost:" + service.port() + "/" + name;
	}

	/** Runs the task, then the main looper, which calls its listener. */
	private static void run(AsyncTask<String, Void, Void> task, String... params) throws Exception {
		// An AsyncTask can be executed only once, so every call needs a new task; get waits for
		// the background fetch and parse to finish.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Date at(String dateTime) {
		// OffsetDateTime.parse needs a colon in the offset, so expected times are written as
		// +08:00 even where the bodies use +0800.
		return Date.from(OffsetDateTime.parse(dateTime).toInstant());
	}

	private static void assertCity(TPCityInformation city) {
		// The answer's id, country and path keys are expected in cityid, countryCode and
		// affiliations.
		assertEquals("WX4FBXXFKE4F", city.cityid);
		assertEquals("北京", city.name);
		assertEquals("CN", city.countryCode);
		assertEquals("北京,中国", city.affiliations);
		assertEquals("Asia/Shanghai", city.timezone);
		assertEquals("+08:00", city.timezoneOffset);
	}

	private static void assertCityAir(TPAirQuality city) {
		assertEquals(TPAirQuality.TPAirQualityType.kTPAirQualityTypeCity, city.type);
		// Compared as one array, so a failure names the first field that is off.
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6, 7 },
				new double[] { city.aqi, city.pm25, city.pm10, city.so2, city.no2, city.co, city.o3 }, DELTA);
		assertEquals("良", city.quality);
		// The body's last_update at +0800 must come out as this same instant.
		assertEquals(at("2026-12-15T08:00:00+08:00"), city.lastUpdateDate);
	}

	private static void assertStationAir(TPAirQuality station) {
		assertEquals(TPAirQuality.TPAirQualityType.kTPAirQualityTypeStation, station.type);
		assertEquals("东城", station.station);
		assertEquals(11, station.aqi, DELTA);
		assertEquals(at("2026-12-15T09:00:00+08:00"), station.lastUpdateDate);
	}

	// One test a job

	@Test
	public void signedFetchReturnsTheBody() throws Exception {
		// The non-ASCII text makes the check also cover the charset the fetcher decodes with,
		// since serve writes the body as UTF-8.
		String body = "{\"text\": \"晴转多云\"}";
		// The service returns the file only when the signature passes, so equality also shows that
		// the fetcher signed the request.
		assertEquals(body, new SignedHttpFetcher().fetch(serve("fetch.json", body)));
	}

	@Test
	public void weatherDailyTaskDeliversTheDays() throws Exception {
		// The date has no offset and is read at the location's +08:00, so it is expected at that
		// day's midnight there; precip 40 is expected as a chanceOfRain of 0.4.
		String url = serve("daily.json", "{\"results\": [{\"location\": " + LOCATION + ", \"daily\": [{"
				+ "\"date\": \"2026-12-16\", \"text_day\": \"多云\", \"code_day\": \"4\", \"text_night\": \"小雪\","
				+ " \"code_night\": \"14\", \"high\": 3, \"low\": -7, \"precip\": 40, \"wind_direction\": \"北\","
				+ " \"wind_direction_degree\": 10, \"wind_speed\": 15.5, \"wind_scale\": 2}]}]}");
		Got<TPWeatherDaily[]> got = new Got<>();
		// After the URL come location, language, unit, start and days, in the order
		// WeatherDailyExample names them.
		run(new WeatherDailyTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans", "c", "0", "1");

		// Checked first, so a failed fetch fails here showing its error text instead of as a
		// NullPointerException on result.
		assertNull(got.error);
		TPWeatherDaily day = got.result[0];
		assertEquals(at("2026-12-16T00:00:00+08:00"), day.date);
		assertEquals("多云", day.textDay);
		assertEquals("4", day.codeDay);
		assertEquals("小雪", day.textNight);
		assertEquals("14", day.codeNight);
		assertEquals(3, day.highTemperature);
		assertEquals(-7, day.lowTemperature);
		assertEquals(0.4, day.chanceOfRain, DELTA);
		assertEquals("北", day.windDirection);
		assertEquals(10, day.windDirectionDegree);
		assertEquals(15.5, day.windSpeed, DELTA);
		assertEquals(2, day.windScale, DELTA);
	}

	@Test
	public void weatherAlarmTaskDeliversTypeAndLevelApart() throws Exception {
		// type and level differ from each other and from the title, so a field read from the wrong
		// key fails.
		String url = serve("alarm.json", "{\"results\": [{\"alarms\": [{\"title\": \"大风蓝色预警\","
				+ " \"type\": \"wind\", \"level\": \"blue\", \"status\": \"issued\", \"description\": \"6级\","
				+ " \"pub_date\": \"2026-12-15T08:30:00+0800\"}]}]}");
		Got<TPWeatherAlarm[]> got = new Got<>();
		run(new WeatherAlarmTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing");

		assertNull(got.error);
		TPWeatherAlarm alarm = got.result[0];
		assertEquals("大风蓝色预警", alarm.title);
		assertEquals("wind", alarm.type);
		assertEquals("blue", alarm.level);
		assertEquals("issued", alarm.status);
		assertEquals("6级", alarm.description);
		assertEquals(at("2026-12-15T08:30:00+08:00"), alarm.publishingDate);
	}

	@Test
	public void lifeSuggestionTaskMapsEachIndex() throws Exception {
		// Keys in the same order as items below, each belonging to the field at its index: ac to
		// airCondition, car_washing to carWashing, uv to ultraviolet and so on.
		String[] keys = { "ac", "air_pollution", "airing", "allergy", "beer", "boating", "car_washing", "chill",
				"comfort", "dating", "dressing", "fishing", "flu", "hair_dressing", "kiteflying", "makeup", "mood",
				"morning_sport", "night_life", "road_condition", "shopping", "sport", "sunscreen", "traffic",
				"travel", "umbrella", "uv" };
		JSONObject suggestion = new JSONObject();
		for (String key : keys) {
			// Each brief is its own key, so a failing assert names the key that landed in the
			// wrong field.
			suggestion.put(key, new JSONObject().put("brief", key).put("details", key + " details"));
		}
		String url = serve("life.json", "{\"results\": [{\"suggestion\": " + suggestion
				+ ", \"last_update\": \"2026-12-15T08:00:00+0800\"}]}");
		Got<TPLifeSuggestion> got = new Got<>();
		run(new LifeSuggestionTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans");

		assertNull(got.error);
		TPLifeSuggestion s = got.result;
		TPLifeSuggestion.TPLifeSuggestionItem[] items = { s.airCondition, s.airPollution, s.airing, s.allergy,
				s.beer, s.boating, s.carWashing, s.chill, s.comfort, s.dating, s.dressing, s.fishing, s.flu,
				s.hairDressing, s.kiteflying, s.makeup, s.mood, s.morningSport, s.nightLife, s.roadCondition,
				s.shopping, s.sport, s.sunscreen, s.traffic, s.travel, s.umbrella, s.ultraviolet };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], items[i].brief);
			assertEquals(keys[i] + " details", items[i].details);
		}
		assertEquals(at("2026-12-15T08:00:00+08:00"), s.lastUpdateDate);

		// An index left out stays null and the others are kept; a missing "suggestion" is an error.
		suggestion.remove("uv");
		// Rewrites the same file, so the url from the first serve now returns this body, which
		// also leaves out last_update.
		serve("life.json", "{\"results\": [{\"suggestion\": " + suggestion + "}]}");
		// got is reused; the listener overwrites both of its fields, so the asserts below see only
		// this run.
		run(new LifeSuggestionTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans");
		assertNull(got.error);
		assertNull(got.result.ultraviolet);
		assertEquals("umbrella", got.result.umbrella.brief);

		serve("life.json", "{\"results\": [{\"last_update\": \"2026-12-15T08:00:00+0800\"}]}");
		run(new LifeSuggestionTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans");
		// The error is the exception's string, which begins with its class name; got.error is also
		// the failure message, so an unexpected error shows its text.
		assertTrue(got.error, got.error.startsWith("org.json.JSONException"));
	}

	@Test
	public void sunInformationTaskReadsTimesInTheLocationsZone() throws Exception {
		// sunrise and sunset are clock times with no date or offset; they are expected joined to
		// the entry's date at the location's offset, 07:30 becoming 07:30+08:00 on that day.
		String url = serve("sun.json", "{\"results\": [{\"location\": " + LOCATION + ", \"sun\": [{"
				+ "\"date\": \"2026-12-15\", \"sunrise\": \"07:30\", \"sunset\": \"16:50\"}]}]}");
		Got<TPSunInformation[]> got = new Got<>();
		// After location and language come the start date and the number of days.
		run(new SunInformationTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans",
				"2026-12-15", "1");

		assertNull(got.error);
		assertEquals(at("2026-12-15T07:30:00+08:00"), got.result[0].sunriseDate);
		assertEquals(at("2026-12-15T16:50:00+08:00"), got.result[0].sunsetDate);
	}

	@Test
	public void moonInformationTaskDeliversRiseSetAndPhase() throws Exception {
		// rise and set are joined with the date and offset as for the sun; fraction, phase and
		// phase_name are read as they stand.
		String url = serve("moon.json", "{\"results\": [{\"location\": " + LOCATION + ", \"moon\": [{"
				+ "\"date\": \"2026-12-15\", \"rise\": \"10:12\", \"set\": \"21:40\", \"fraction\": 0.35,"
				+ " \"phase\": 0.2, \"phase_name\": \"峨眉月\"}]}]}");
		Got<TPMoonInformation[]> got = new Got<>();
		run(new MoonInformationTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans",
				"2026-12-15", "1");

		assertNull(got.error);
		TPMoonInformation moon = got.result[0];
		assertEquals(at("2026-12-15T10:12:00+08:00"), moon.moonriseDate);
		assertEquals(at("2026-12-15T21:40:00+08:00"), moon.moonsetDate);
		assertEquals(0.35, moon.fraction, DELTA);
		assertEquals(0.2, moon.phase, DELTA);
		assertEquals("峨眉月", moon.phaseName);
	}

	@Test
	public void chineseCalendarTaskDeliversTheDays() throws Exception {
		// Here results is one object holding the chinese_calendar list rather than an array, and
		// there is no location, so no offset.
		String url = serve("calendar.json", "{\"results\": {\"chinese_calendar\": [{\"date\": \"2026-12-15\","
				+ " \"zodiac\": \"马\", \"ganzhi_year\": \"丙午\", \"ganzhi_month\": \"庚子\", \"ganzhi_day\": \"甲子\","
				+ " \"lunar_year\": \"二〇二六\", \"lunar_month\": \"10\", \"lunar_day\": \"27\","
				+ " \"lunar_month_name\": \"十月\", \"lunar_day_name\": \"廿七\", \"lunar_leap_month\": \"false\","
				+ " \"lunar_festival\": \"下元节\", \"solar_term\": \"大雪\"}]}}");
		Got<TPChineseCalendarDate[]> got = new Got<>();
		// After the URL come language, start and days; this task takes no location.
		run(new ChineseCalendarTask((r, e) -> { got.result = r; got.error = e; }), url, "zh-Hans", "0", "1");

		assertNull(got.error);
		TPChineseCalendarDate day = got.result[0];
		// With no offset in the answer, the day is expected at midnight in the JVM's default zone,
		// so this expectation follows the machine running the test.
		assertEquals(Date.from(LocalDate.of(2026, 12, 15).atStartOfDay(ZoneId.systemDefault()).toInstant()),
				day.date);
		// All twelve texts are copied as they stand, even lunar_leap_month, which stays the string
		// false rather than a boolean.
		assertArrayEquals(new String[] { "马", "丙午", "庚子", "甲子", "二〇二六", "10", "27", "十月", "廿七", "false",
				"下元节", "大雪" }, new String[] { day.zodiac, day.ganzhiYear, day.ganzhiMonth, day.ganzhiDay,
				day.lunarYear, day.lunarMonth, day.lunarDay, day.lunarMonthName, day.lunarDayName,
				day.lunarLeapMonth, day.lunarFestival, day.solarTerm });
	}

	@Test
	public void cityInformationTaskDeliversTheMatches() throws Exception {
		// Here results is the list of matching cities itself, each a bare CITY object.
		String url = serve("city.json", "{\"results\": [" + CITY + "]}");
		Got<TPCityInformation[]> got = new Got<>();
		run(new CityInformationTask((r, e) -> { got.result = r; got.error = e; }), url, "北京", "zh-Hans", "10",
				"0");

		assertNull(got.error);
		assertEquals(1, got.result.length);
		assertCity(got.result[0]);
	}

	@Test
	public void airQualityTaskDeliversTheCityThenItsStations() throws Exception {
		// air holds one city object and a stations list; the result is expected as one flat array
		// with the city first.
		String url = serve("air.json", "{\"results\": [{\"air\": {\"city\": " + CITY_AIR + ", \"stations\": ["
				+ STATION_AIR + "]}}]}");
		Got<TPAirQuality[]> got = new Got<>();
		run(new AirQualityTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans");

		assertNull(got.error);
		assertEquals(2, got.result.length);
		assertCityAir(got.result[0]);
		assertStationAir(got.result[1]);
	}

	@Test
	public void hourlyAirQualityTaskDeliversOneArrayAnHour() throws Exception {
		// Two hours: the first with one station, the second with none.
		String url = serve("history.json", "{\"results\": [{\"hourly_history\": [{\"city\": " + CITY_AIR
				+ ", \"stations\": [" + STATION_AIR + "]}, {\"city\": " + CITY_AIR + ", \"stations\": []}]}]}");
		Got<TPAirQuality[][]> got = new Got<>();
		run(new HourlyAirQualityTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans");

		assertNull(got.error);
		assertEquals(2, got.result.length);
		assertEquals(2, got.result[0].length);
		assertCityAir(got.result[0][0]);
		assertStationAir(got.result[0][1]);
		// An hour with an empty stations list still gives an array holding its city entry alone.
		assertEquals(1, got.result[1].length);
	}

	@Test
	public void airDailyTaskDeliversTheDays() throws Exception {
		// No so2 here, as TPAirDaily has no such field; the date is read at the location's offset
		// like the weather days.
		String url = serve("airdaily.json", "{\"results\": [{\"location\": " + LOCATION + ", \"daily\": [{"
				+ "\"date\": \"2026-12-16\", \"aqi\": 1, \"pm25\": 2, \"pm10\": 3, \"no2\": 5, \"co\": 6, \"o3\": 7,"
				+ " \"quality\": \"优\"}]}]}");
		Got<TPAirDaily[]> got = new Got<>();
		run(new AirDailyTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans", "1");

		assertNull(got.error);
		TPAirDaily day = got.result[0];
		assertEquals(at("2026-12-16T00:00:00+08:00"), day.date);
		assertArrayEquals(new double[] { 1, 2, 3, 5, 6, 7 },
				new double[] { day.aqi, day.pm25, day.pm10, day.no2, day.co, day.o3 }, DELTA);
		assertEquals("优", day.quality);
	}

	@Test
	public void airHourlyTaskDeliversTheHours() throws Exception {
		// time carries its own +0800, and this body has no location block at all.
		String url = serve("airhourly.json", "{\"results\": [{\"hourly\": [{\"time\": \"2026-12-15T09:00:00+0800\","
				+ " \"aqi\": 1, \"pm25\": 2, \"pm10\": 3, \"no2\": 5, \"co\": 6, \"o3\": 7, \"quality\": \"优\"}]}]}");
		Got<TPAirHourly[]> got = new Got<>();
		run(new AirHourlyTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing", "zh-Hans", "1");

		assertNull(got.error);
		TPAirHourly hour = got.result[0];
		assertEquals(at("2026-12-15T09:00:00+08:00"), hour.time);
		assertArrayEquals(new double[] { 1, 2, 3, 5, 6, 7 },
				new double[] { hour.aqi, hour.pm25, hour.pm10, hour.no2, hour.co, hour.o3 }, DELTA);
		assertEquals("优", hour.quality);
	}

	@Test
	public void airRankingTaskDeliversTheCities() throws Exception {
		// aqi sits beside the location object, which is read as a whole TPCityInformation, as in
		// the city search.
		String url = serve("ranking.json", "{\"results\": [{\"aqi\": 21, \"location\": " + CITY + "}]}");
		Got<TPAirRankingCity[]> got = new Got<>();
		run(new AirRankingTask((r, e) -> { got.result = r; got.error = e; }), url, "zh-Hans");

		assertNull(got.error);
		assertEquals(21, got.result[0].aqi, DELTA);
		assertCity(got.result[0].cityInformation);
	}

	@Test
	public void drivingRestrictionTaskDeliversTheLimits() throws Exception {
		// The limits list becomes restrictionItems; each limit's date, which has no offset, is
		// read at the location's +08:00, and its plates keep their order.
		String url = serve("restriction.json", "{\"results\": [{\"location\": " + LOCATION + ", \"restriction\": {"
				+ "\"penalty\": \"罚款100元\", \"region\": \"五环内\", \"remarks\": \"工作日\", \"limits\": [{"
				+ "\"date\": \"2026-12-16\", \"memo\": \"尾号限行\", \"plates\": [\"1\", \"6\"]}]}}]}");
		Got<TPDrivingRestriction> got = new Got<>();
		run(new DrivingRestrictionTask((r, e) -> { got.result = r; got.error = e; }), url, "beijing");

		assertNull(got.error);
		TPDrivingRestriction restriction = got.result;
		assertEquals("罚款100元", restriction.penalty);
		assertEquals("五环内", restriction.region);
		assertEquals("工作日", restriction.remarks);
		TPDrivingRestriction.TPDrivingRestrictionItem limit = restriction.restrictionItems[0];
		assertEquals(at("2026-12-16T00:00:00+08:00"), limit.date);
		assertEquals("尾号限行", limit.memo);
		assertArrayEquals(new String[] { "1", "6" }, limit.plates);
	}

	// The branches the jobs rest on

	@Test
	public void failuresGiveNullAndTheirText() throws Exception {
		Got<TPWeatherDaily[]> status = new Got<>();
		// The body holds only a status, the same form the service uses for a refused signature;
		// the task passes the status text on as the error, with a null result.
		run(new WeatherDailyTask((r, e) -> { status.result = r; status.error = e; }),
				serve("status.json", "{\"status\": \"The location can not be found.\"}"), "x", "zh-Hans", "c", "0", "1");
		assertNull(status.result);
		assertEquals("The location can not be found.", status.error);

		int closedPort;
		// Binding port 0 and closing the socket at once leaves a local port with nothing
		// listening, so the connection is refused before any TLS or HTTP.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Got<TPWeatherAlarm[]> refused = new Got<>();
		run(new WeatherAlarmTask((r, e) -> { refused.result = r; refused.error = e; }),
				"https://localhost:" + closedPort + "/alarm.json", "beijing");
		assertNull(refused.result);
		// A connection failure reaches the listener as the exception's string.
		assertTrue(refused.error, refused.error.startsWith("java.net.ConnectException"));

		Got<TPCityInformation[]> notJson = new Got<>();
		// An HTML body still fails to parse even though the service labels every answer as JSON,
		// and the JSONException's string becomes the error.
		run(new CityInformationTask((r, e) -> { notJson.result = r; notJson.error = e; }),
				serve("page.json", "<html>busy</html>"), "北京", "zh-Hans", "10", "0");
		assertNull(notJson.result);
		assertTrue(notJson.error, notJson.error.startsWith("org.json.JSONException"));
	}

	@Test
	public void anEmptyListGivesNullAndNoError() throws Exception {
		Got<TPSunInformation[]> got = new Got<>();
		// Preset, so that a null error afterwards proves the listener was called rather than never
		// run.
		got.error = "not called";
		// days is 0 and sun is an empty list; the expected result is null, not an empty array,
		// with no error.
		run(new SunInformationTask((r, e) -> { got.result = r; got.error = e; }),
				serve("nosun.json", "{\"results\": [{\"location\": " + LOCATION + ", \"sun\": []}]}"), "beijing",
				"zh-Hans", "2026-12-15", "0");
		assertNull(got.result);
		assertNull(got.error);
	}

	@Test
	public void anUnparseableDateLeavesTheDateNullAndKeepsTheEntry() throws Exception {
		Got<TPWeatherDaily[]> got = new Got<>();
		// The entry lacks every field but date and text_day, yet the expected error is null, so
		// absent fields don't fail the day either.
		run(new WeatherDailyTask((r, e) -> { got.result = r; got.error = e; }),
				serve("baddate.json", "{\"results\": [{\"location\": " + LOCATION + ", \"daily\": [{"
						+ "\"date\": \"tomorrow\", \"text_day\": \"晴\"}]}]}"), "beijing", "zh-Hans", "c", "0", "1");
		assertNull(got.error);
		assertNull(got.result[0].date);
		assertEquals("晴", got.result[0].textDay);
	}

	@Test
	public void drivingRestrictionHandsOnAPartlyFilledRestrictionWithTheError() throws Exception {
		Got<TPDrivingRestriction> got = new Got<>();
		run(new DrivingRestrictionTask((r, e) -> { got.result = r; got.error = e; }),
				serve("norestriction.json", "{\"results\": []}"), "beijing");
		// Unlike the other tasks' failures, the result is not null here, so only error tells a
		// caller the fetch failed.
		assertNotNull(got.result);
		assertNull(got.result.restrictionItems);
		assertTrue(got.error, got.error.startsWith("org.json.JSONException"));
	}

}
