/*
 * Writes each request body to a file under basePath instead of sending it, and returns an empty
 * reply body.
 */
package com.pririvo.flowix.server.stats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class FileSender implements AppSender {

	private static final Logger LOGGER = Logger.getLogger(FileSender.class.getName());

	private final Path basePath;

	@Override
	public String sendPostAndGetBody(String uriPath, String body) throws IOException {
		// Drops the first character of uriPath, so "/stats" resolves to basePath/stats; an empty
		// uriPath throws StringIndexOutOfBoundsException.
		Path targetPath = basePath.resolve(uriPath.substring(1));

		Files.writeString(targetPath, body);
		LOGGER.info("Request was saved to " + targetPath);
		return "";
	}
}
