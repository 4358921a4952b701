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
     * @param errorServerOut stream to store error message
     * @param receiveTimeout client receiving data timeout
     * @throws IOException in case of occurring IO exceptions
     */
    void parseAndMockForwardData(InputStream clientIn,
                                 OutputStream serverOut,
                                 OutputStream errorServerOut,
                                 long receiveTimeout
    )
            throws IOException;

    /**
     * Communicates with the server and mocks the data that flows from server to the client
     *
     * @param serverIn       server stream
     * @param clientOut      client stream
     * @param receiveTimeout client receiving data timeout
     * @throws IOException in case of occurring IO exceptions
     */
    void parseAndMockBackwardData(InputStream serverIn,
                                  OutputStream clientOut,
                                  long receiveTimeout
    ) throws IOException;
}
