/*
 * Checks how BaseCrApiTask.dispatch reports a failed request as the left side of an Either
 * carrying an ErrorType. The rejected media id goes to the shared test server. The other cases
 * start a local HttpServer through answering, which points the API URL system property at it, and
 * each stops that server in finally. videoWithAcl builds an anonymous task that calls
 * getVideoWithAcl and then dispatch, and runs it through the shared run helper.
 */
package com.elbenia.neo.android.api.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.ErrorResult.ErrorType;
import com.elbenia.neo.android.types.functional.Either;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** dispatch()'s error answers: the server's error, an empty or non-JSON answer, no server. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest extends StandInTestSupport {

  /** Sends one video_with_acl request for the media id, the way the tasks do, from a background thread. */
  private static Either<ErrorResult, JSONObject> videoWithAcl(long mediaId) throws Exception {
    // The task's own parameters are unused, and its only input is the captured mediaId.
    BaseCrApiTask<Void, Void, Either<ErrorResult, JSONObject>> task =
        new BaseCrApiTask<Void, Void, Either<ErrorResult, JSONObject>>(activity().getHTTPHelper()) {
          @Override
          protected Either<ErrorResult, JSONObject> doInBackground(Void... drop) {
            getVideoWithAcl(mediaId);
            // The Either from dispatch is returned unchanged, so each test sees exactly what
            // dispatch produced.
            return dispatch();
          }
        };
    return run(task);
  }

  /** A server that answers every request with this status and body. */
  private static HttpServer answering(int status, String body) throws Exception {
    // Port 0 lets the system choose a free loopback port, which is read back through getAddress.
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The request body is read in full before the answer is sent.
      exchange.getRequestBody().readAllBytes();
      // For HttpServer, a length of 0 would mean a chunked body of any length, and -1 means no
      // body, so an empty body is sent with -1.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    http.start();
    // Points the API URL property that later tasks read at this server's port.
    System.setProperty(BaseCrApiTask.API_URL_PROPERTY, "http://localhost:" + http.getAddress().getPort());
    return http;
  }

  private static void assertError(ErrorType type, Either<ErrorResult, JSONObject> answer) {
    // Checks that the Either holds an error before reading left, whose getError gives the type.
    assertTrue(answer.isLeft);
    assertEquals(type, answer.left.getError());
  }

  @Test
  public void theServersErrorAnswerGivesItsTypeAndMessage() throws Exception {
    // Media id 99999 is rejected by the server, and its error code and message pass through to the
    // ErrorResult.
    Either<ErrorResult, JSONObject> answer = videoWithAcl(99999);
    assertError(ErrorType.BAD_PARAMETER_INVALID_VALUE, answer);
    assertEquals("media_id is invalid", answer.left.getMessage());
  }

  @Test
  public void anEmptyAnswerIsANullResponse() throws Exception {
    HttpServer http = answering(200, "");
    try {
      assertError(ErrorType.NULL_RESPONSE, videoWithAcl(21001));
    } finally {
      http.stop(0);
    }
  }

  @Test
  public void anAnswerThatIsNotJsonIsAParseError() throws Exception {
    HttpServer http = answering(200, "<html><body>Service unavailable</body></html>");
    try {
      assertError(ErrorType.PARSE, videoWithAcl(21001));
    } finally {
      http.stop(0);
    }
  }

  @Test
  public void noServerIsOtherWithTheRequestsMessage() throws Exception {
    answering(200, "").stop(0); // api.url now names a port nothing listens on
    Either<ErrorResult, JSONObject> answer = videoWithAcl(21001);
    assertError(ErrorType.OTHER, answer);
    // The message is taken from the failed connection, so the check expects that exact text.
    assertEquals("Connection refused", answer.left.getMessage());
  }
}
