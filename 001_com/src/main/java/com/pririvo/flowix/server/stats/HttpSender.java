/*
 * Posts bodies to baseURI plus a path through one HttpClient held for the sender's lifetime, and
 * returns the response body whatever the status code.
 */
package com.pririvo.flowix.server.stats;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class HttpSender implements AppSender {

	private final String baseURI;

	private final HttpClient client = HttpClient.newHttpClient();

	@Override
	public String sendPostAndGetBody(String uriPath, String body) throws IOException, InterruptedException {
		// baseURI and uriPath are joined as plain strings, with no separator added.
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(baseURI + uriPath))
				.POST(HttpRequest.BodyPublishers.ofString(body))
				.build();

		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		return response.body();
	}

	@Override
	public boolean isAccessible(int timeout) {
		try {
			// Uses a fresh client and a GET to baseURI, with the timeout in milliseconds.
			HttpClient.newHttpClient().send(
					HttpRequest.newBuilder()
							.uri(URI.create(baseURI))
							.GET()
							.timeout(Duration.ofMillis(timeout))
							.build(),
					HttpResponse.BodyHandlers.ofString());
			// Any response counts as reachable, including error statuses.
			return true;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}
}
