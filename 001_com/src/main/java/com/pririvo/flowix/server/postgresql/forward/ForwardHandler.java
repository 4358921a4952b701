/*
 * Contract for handling one PostgreSQL frontend message and for writing single backend responses
 * to a given stream, used when forwarding or answering from a mock rule.
 */
package com.pririvo.flowix.server.postgresql.forward;

import com.pririvo.flowix.server.data.MockRule;
import com.pririvo.flowix.server.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;

public interface ForwardHandler {

	/**
	 * In the shown handlers, a null appliedMockRule means forward to serverOutput; otherwise the
	 * answer goes to clientOutput.
	 */
	void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd)
			throws IOException;

	void errorResponse(String errorCode, String errorMessage, OutputStream out) throws IOException;

	void rowDescription(OutputStream out, MockRule mockRule) throws IOException;

	void readyForQuery(OutputStream out, String transactionStatusIndicator) throws IOException;

	void parseComplete(OutputStream out) throws IOException;

	void bindComplete(OutputStream out) throws IOException;

	void commandComplete(OutputStream out, String status) throws IOException;

	void noData(OutputStream out) throws IOException;

	void dataRow(OutputStream out, MockRule mockRule) throws IOException;

}
