/*
 * Runs one WeatherDailyTask against a local DataService, takes each request value from a system
 * property or its default, and prints what the listener receives.
 */
package com.jalvirix.lib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvirix.lib.api.TPWeatherDaily;
import com.jalvirix.lib.fetch.SignedHttpFetcher;
import com.jalvirix.lib.fetch.WeatherDailyTask;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dataservice.DataService;

/**
 * The library's example: fetches a daily forecast from the running data service stand-in and
 * prints each day, or the error. Run as the README says; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDailyExample {

	@Test
	public void printDailyForecast() throws Exception {
		// Static fields read by every fetch: set them before execute, to the uid and key the
		// service checks.
		SignedHttpFetcher.userId = System.getProperty("uid", "demo");
		SignedHttpFetcher.secretKey = System.getProperty("key", "demo-key");
		// New HTTPS connections then trust the service's certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(DataService.sslContext().getSocketFactory());

		WeatherDailyTask task = new WeatherDailyTask((dailies, error) -> {
			// Null also comes for an empty answer, and then error is null too.
			if (dailies == null) {
				System.out.println("error: " + error);
				return;
			}
			for (TPWeatherDaily daily : dailies) {
				System.out.println(daily.date + ": day " + daily.textDay + ", night " + daily.textNight
						+ ", high " + daily.highTemperature + ", low " + daily.lowTemperature);
			}
		});
		// get only waits for the background work; the listener runs on the main looper, which the
		// next line idles.
		task.execute(System.getProperty("url", "https://localhost:8443/weather/daily.json"),
				System.getProperty("location", "beijing"), System.getProperty("language", "zh-Hans"),
				System.getProperty("unit", "c"), System.getProperty("start", "0"),
				System.getProperty("days", "2")).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

}
