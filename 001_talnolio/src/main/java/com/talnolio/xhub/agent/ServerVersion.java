package com.talnolio.xhub.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * A version as read from a server's files, e.g. "9.0.98" or "9.4.54.v20240208". The numbers are
 * the leading numeric parts: [9, 4, 54] for the latter. toString gives the text as read.
 */
public class ServerVersion {

  private final String text;
  private final String[] parts;
  private final int[] numbers;

  public ServerVersion(String text) {
    this.text = text.trim();
    List<String> partList = new ArrayList<String>();
    for (String part : this.text.split("\\.")) {
      if (part.trim().length() > 0) {
        partList.add(part.trim());
      }
    }
    this.parts = partList.toArray(new String[0]);
    this.numbers = toNumbers(parts);
  }

  public static ServerVersion parse(String text) {
    return new ServerVersion(text);
  }

  public int[] getNumbers() {
    return numbers;
  }

  public String[] getVersionParts() {
    return parts;
  }

  /**
   * Compares the numeric parts in order; when one is a prefix of the other, the longer is newer.
   */
  public boolean isNewerThan(String[] otherParts) {
    int[] other = toNumbers(otherParts);
    for (int i = 0; i < Math.min(numbers.length, other.length); i++) {
      if (numbers[i] != other[i]) {
        return numbers[i] > other[i];
      }
    }
    return numbers.length > other.length;
  }

  private static int[] toNumbers(String[] parts) {
    int count = 0;
    while (count < parts.length && parts[count].matches("\\d+")) {
      count++;
    }
    int[] result = new int[count];
    for (int i = 0; i < count; i++) {
      result[i] = Integer.parseInt(parts[i]);
    }
    return result;
  }

  @Override
  public String toString() {
    return text;
  }
}
