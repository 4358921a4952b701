package com.pririvo.flowix.server.postgresql.forward;

import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PostgreSQL backend responses. handle decides whether a client message is forwarded to the
 * server or answered from a mock rule.
 */
public interface ForwardHandler {

	/**
	 * In the shown implementations, a null appliedMockRule means forward and a non-null one means
	 * mock.
	 */
	void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd)
			throws IOException;

	void errorResponse(String message1, String message2, OutputStream oos) throws IOException;

	void rowDescription(OutputStream oos, MockRule mockRule) throws IOException;

	void readyForQuery(OutputStream oos, String message) throws IOException;

	void parseComplete(OutputStream oos) throws IOException;

	void bindComplete(OutputStream oos) throws IOException;

	void commandComplete(OutputStream oos, String message) throws IOException;

	void noData(OutputStream oos) throws IOException;

	void dataRow(OutputStream oos, MockRule mockRule) throws IOException;

}
