/*
 * Checks ResponseMapper.transform. WARN gives a WarningResponse, ERROR and FATAL give an
 * ErrorResponse with the message, and INFO is rejected. The request id comes from LoggingContext,
 * or is MISSING_X_REQUEST_ID when none is set. The id is cleared at both ends because
 * LoggingContext state outlives the test.
 */
package com.zenvatra.forest.graphql.controller.responses;

import static com.zenvatra.models.extensions.Severity.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvatra.soaas.common.logging.LoggingContext;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResponseMapperTest {

  @Test
  void transformMapsSeverityAndRequestId() {
    LoggingContext.setRequestId(null);
    var w = ResponseMapper.transform("w", WARN);
    assertInstanceOf(WarningResponse.class, w);
    assertEquals("MISSING_X_REQUEST_ID", w.getRequestId());
    LoggingContext.setRequestId("r");
    for (var s : List.of(ERROR, FATAL)) {
      var e = ResponseMapper.transform("e", s);
      assertInstanceOf(ErrorResponse.class, e);
      assertEquals(List.of("r", "e"), List.of(e.getRequestId(), e.getMessage()));
    }
    assertThrows(IllegalArgumentException.class, () -> ResponseMapper.transform("i", INFO));
    LoggingContext.setRequestId(null);
  }
}
