/*
 * Defines what every event sent to Dart must supply: one map body.
 */
package com.zaldaria.ca.player;

import java.util.HashMap;

/** An event sent to Dart on an event channel: its body is the map that Dart receives. */
public interface Event {
    HashMap<String, Object> getBody();
}
