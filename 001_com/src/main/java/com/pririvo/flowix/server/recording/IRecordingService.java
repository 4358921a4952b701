/*
 * Receives query text and result events, each keyed by a socket thread id, and can be started,
 * stopped and asked whether it is running.
 */
package com.pririvo.flowix.server.recording;

import com.pririvo.flowix.server.data.MockField;

import java.util.List;

public interface IRecordingService {

	void queryParse(String query, long socketThreadId);

	void rowDescription(MockField[] fields, long socketThreadId);

	void dataRow(List<String> values, long socketThreadId);

	void commandComplete(String command, long socketThreadId);

	void readyForQuery(char sessionIndicator, long socketThreadId);

    void start();

    void stop();

    boolean isRunning();
}
