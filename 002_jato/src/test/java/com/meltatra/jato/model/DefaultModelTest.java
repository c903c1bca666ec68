/*
 * Checks DefaultModel's rows and cursor, and that SessionModel reads and writes HttpSession
 * attributes directly. The session is a proxy backed by a map that answers only getAttribute and
 * setAttribute.
 */
package com.meltatra.jato.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class DefaultModelTest {

  @Test
  public void keepsValuesPerRow() throws Exception {
    DefaultModel model = new DefaultModel();
    for (int i = 0; i < 3; i++) {
      // Appending before each setValue puts every value in its own row: s0, s1, s2.
      model.appendRow();
      model.setValue("slot", "s" + i);
    }
    assertEquals(3, model.getSize());
    // The failed next leaves the cursor on the last row, so previous moves back to s1.
    model.beforeFirst();
    StringBuilder seen = new StringBuilder();
    while (model.next()) {
      seen.append(model.getValue("slot"));
    }
    assertEquals("s0s1s2", seen.toString());
    assertTrue(model.previous());
    assertEquals("s1", model.getValue("slot"));

    // After clear no row exists, so the first setValue creates one and the count is 1.
    model.clear();
    model.setValue("calid", "x");   // before the first row the values go to row 0
    assertEquals(1, model.getNumRows());
    assertEquals("x", model.getValue("calid"));
  }

  @Test
  public void sessionModelValuesAreSessionAttributes() {
    Map<String, Object> attributes = new HashMap<>();
    // Like a real session, setAttribute with null removes the attribute; every other method
    // returns null.
    HttpSession session = (HttpSession) Proxy.newProxyInstance(
        HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
        (proxy, method, args) -> {
          if (method.getName().equals("getAttribute")) {
            return attributes.get(args[0]);
          }
          if (method.getName().equals("setAttribute")) {
            if (args[1] == null) {
              attributes.remove(args[0]);
            } else {
              attributes.put((String) args[0], args[1]);
            }
          }
          return null;
        });
    SessionModel model = new SessionModel(session);
    model.setValue("psRoot", "ldap://host/o=pab");
    assertEquals("ldap://host/o=pab", attributes.get("psRoot"));
    // A value put straight into the map is read back, so the model keeps no copy of it.
    attributes.put("sunAbInitialized", "true");
    assertEquals("true", model.getValue("sunAbInitialized"));
    model.setValue("psRoot", null);
    // Setting null deletes the attribute instead of storing null.
    assertFalse(attributes.containsKey("psRoot"));
  }
}
