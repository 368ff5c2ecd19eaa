/*
 * Answers each greeting with "hello " before the name, so "world" gives "hello world".
 */
package example.messaging;

/** Greets by name. */
public class GreeterImpl implements Greeter {
  @Override
  public String greet(String name) {
    return "hello " + name;
  }
}
