package com.pririvo.flowix.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Service to handle and mock the client data
 */
public interface IMockService {
    /**
     * Communicates with the client and mocks the data that flows from the client to the server
     *
     * @param clientIn       client stream
     * @param serverOut      server stream
     * @param clientOut      client stream, for answers that do not come from the server
     * @param socketThreadId id of the connection's thread
     * @throws IOException in case of occurring IO exceptions
     */
    void parseAndMockForwardData(InputStream clientIn,
                                 OutputStream serverOut,
                                 OutputStream clientOut,
                                 long socketThreadId
    )
            throws IOException;

    /**
     * Communicates with the server and mocks the data that flows from server to the client
     *
     * @param serverIn       server stream
     * @param clientOut      client stream
     * @param socketThreadId id of the connection's thread
     * @throws IOException in case of occurring IO exceptions
     */
    void parseAndMockBackwardData(InputStream serverIn,
                                  OutputStream clientOut,
                                  long socketThreadId
    ) throws IOException;
}
