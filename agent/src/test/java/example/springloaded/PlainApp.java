package example.springloaded;

import java.util.ArrayList;
import java.util.List;

/** A program started with SpringLoaded beside the agent: it loads a few classes and ends. */
public final class PlainApp {

  public static void main(String[] args) {
    List<String> names = new ArrayList<>();
    names.add(new StringBuilder("app").append(" ran").toString());
    System.out.println(names.get(0));
  }
}
