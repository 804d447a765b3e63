package com.flyplay.a;

import java.util.HashMap;

/**
 * One pay item: its fields, each a string, by name.
 */
public class GamePayItem extends HashMap<String, String> {
}
