package example.messaging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** The work each listener, consumer, job and task does: a lookup in an in-memory H2 database. */
public final class Work {
  private Work() {
  }

  /** Runs a query naming the worker and returns its answer. */
  public static String record(String worker) {
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:work");
         PreparedStatement p = c.prepareStatement("SELECT ? AS worker")) {
      p.setString(1, worker);
      try (ResultSet rs = p.executeQuery()) {
        rs.next();
        return rs.getString(1);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
