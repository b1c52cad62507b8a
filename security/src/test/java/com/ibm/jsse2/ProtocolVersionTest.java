/*
 * Checks that fromBytes returns the shared constant for a known pair and builds a new version for
 * an unknown pair, and that compareTo orders versions by code.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProtocolVersionTest {

  @Test
  void knownVersionIsTheConstant() {
    ProtocolVersion v = ProtocolVersion.fromBytes(3, 3);
    // assertSame proves the identical constant is returned, not merely an equal object.
    assertSame(ProtocolVersion.TLS_V1_2, v);
    assertEquals(0x0303, v.code);
    assertEquals(3, v.major);
    assertEquals(3, v.minor);
  }

  @Test
  void unknownVersionIsMadeFromItsBytes() {
    ProtocolVersion v = ProtocolVersion.fromBytes(0x7f, 0x81);
    assertEquals(0x7f81, v.code);
    // Bytes above 0x7f are stored signed, so minor 0x81 reads as -127, while code keeps 0x7f81
    // (32641).
    assertEquals((byte) 0x7f, v.major);
    assertEquals((byte) 0x81, v.minor);
    assertEquals(0, v.compareTo(ProtocolVersion.fromBytes(0x7f, 0x81)));
  }

  @Test
  void versionsOrderByCode() {
    assertTrue(ProtocolVersion.SSL_V3.compareTo(ProtocolVersion.TLS_V1) < 0);
    assertTrue(ProtocolVersion.TLS_V1_2.compareTo(ProtocolVersion.TLS_V1_1) > 0);
    // UNDEFINED must sort before every real version.
    assertTrue(ProtocolVersion.UNDEFINED.compareTo(ProtocolVersion.SSL_V2) < 0);
  }
}
