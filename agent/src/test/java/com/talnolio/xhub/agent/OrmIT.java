package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static com.talnolio.xhub.agent.AgentRun.objectAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.Persistence;
import javax.persistence.Table;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9 under the agent and the stand-in hub uses Hibernate 5.1 on an
 * in-process H2 database: it saves and flushes an entity, loads it in a new session and runs one
 * HQL query. The event holds the Hibernate operations (the HQL with its parameter filled in, the
 * load with its entity class and id) and the SQL each of them ran, beneath the operation in the
 * request's call tree. Another servlet does the same through JPA (the persistence unit orm-it in
 * META-INF/persistence.xml): its event holds the entity manager calls as JPA operations.
 */
public class OrmIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("orm-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void hibernateOperationsReachTheHubWithTheirSql() throws Exception {
    // Hibernate 5.1 defines its proxy classes through ClassLoader.defineClass
    run.startApplication(run.agentCommand("orm-it", "--add-opens", "java.base/java.lang=ALL-UNNAMED"),
        System.getProperty("java.class.path"), App.class.getName(), run.work().resolve("tomcat").toString(), "300000");
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    assertEquals("Ann 1", getOk("http://127.0.0.1:" + port.group(1) + "/orm").trim());

    String hql = "from Person p where p.name = :name";
    run.waitFor(() -> run.allSnapshots().contains(hql), 120, "an event with the HQL");
    String events = run.allSnapshots();

    String query = descriptionHolding(events, "\"text\":\"" + hql + "\"");
    assertTrue(query, query.contains("\"type\":\"hibernate\"") && query.contains("\"textWithParameters\":\"from Person p where p.name = {mark}'Ann'{/mark}\""));

    // the load and the flush ran SQL, so they are reported with the entity they worked on
    assertTrue(events, events.contains("\"method\":\"get\"") && events.contains("\"entityClass\":\"" + Person.class.getName() + "\""));
    assertTrue(events, events.contains("\"method\":\"flush\""));

    String insert = "\"text\":\"insert into person \\(name, id\\) values \\(\\?, \\?\\)\"";
    String byId = "\"text\":\"select [^\"]* from person [^\"]*where [^\"]*id=\\?\"";
    String byName = "\"text\":\"select [^\"]* from person [^\"]*where [^\"]*name=\\?\"";
    String request = run.requestSnapshot("/orm");
    assertSqlBeneath(request, "\"method\":\"flush\"", insert);
    assertSqlBeneath(request, "\"method\":\"get\"", byId);
    assertSqlBeneath(request, "\"text\":\"" + hql + "\"", byName);

    // through JPA, the session calls an entity manager call makes are part of that one operation
    assertEquals("Ann 1", getOk("http://127.0.0.1:" + port.group(1) + "/jpa").trim());
    String jpa = run.waitForRequest("/jpa", 120);
    String jpql = "select p from Person p where p.name = :name";
    assertTrue(jpa, descriptionHolding(jpa, "\"method\":\"find\"").contains("\"type\":\"jpa\"")
        && descriptionHolding(jpa, "\"text\":\"" + jpql + "\"").contains("\"type\":\"jpa\"")
        && !jpa.contains("\"type\":\"hibernate\""));
    assertSqlBeneath(jpa, "\"method\":\"commit\"", insert);
    assertSqlBeneath(jpa, "\"method\":\"find\"", byId);
    assertSqlBeneath(jpa, "\"text\":\"" + jpql + "\"", byName);
  }

  /**
   * The SQL event matching the pattern sits in the call tree beneath the node that holds the ORM
   * event with the marker.
   */
  private static void assertSqlBeneath(String snapshot, String ormMarker, String sqlPattern) {
    Matcher sql = Pattern.compile(sqlPattern).matcher(snapshot);
    assertTrue(snapshot, sql.find());
    String ormId = eventId(snapshot, snapshot.indexOf(ormMarker));
    int ormNode = snapshot.indexOf("\"" + ormId + "\"", snapshot.indexOf("\"trace\":{"));
    assertTrue(snapshot, ormNode >= 0);
    String node = objectAt(snapshot, snapshot.lastIndexOf('{', ormNode));
    assertTrue(ormMarker + " " + node, node.contains("\"" + eventId(snapshot, sql.start()) + "\""));
  }

  /** The id of the event whose description holds the position. */
  private static String eventId(String snapshot, int at) {
    int id = snapshot.lastIndexOf("\"id\":\"", snapshot.lastIndexOf("\"description\":{", at)) + 6;
    return snapshot.substring(id, snapshot.indexOf('"', id));
  }

  @Entity(name = "Person")
  @Table(name = "person")
  public static class Person {
    @Id
    public Long id;
    public String name;

    public Person() {
    }

    public Person(Long id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /** The application: the factories and Tomcat with the servlets, for the given milliseconds. */
  public static final class App {
    static SessionFactory sessionFactory;
    static EntityManagerFactory entityManagerFactory;

    public static void main(String[] args) throws Exception {
      sessionFactory = new Configuration()
          .setProperty("hibernate.connection.url", "jdbc:h2:mem:orm-it;DB_CLOSE_DELAY=-1")
          .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
          .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
          .setProperty("hibernate.hbm2ddl.auto", "create")
          .addAnnotatedClass(Person.class)
          .buildSessionFactory();
      entityManagerFactory = Persistence.createEntityManagerFactory("orm-it");
      TomcatApp.serve(args[0], args[1], new OrmServlet(), "/orm", new JpaServlet(), "/jpa");
    }
  }

  /** Saves an entity, loads it in a new session and finds it with HQL. */
  public static final class OrmServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      Session session = App.sessionFactory.openSession();
      Transaction tx = session.beginTransaction();
      session.save(new Person(1L, "Ann"));
      session.flush();
      tx.commit();
      session.close();

      session = App.sessionFactory.openSession();
      Person loaded = (Person) session.get(Person.class, 1L);
      List<?> found = session.createQuery("from Person p where p.name = :name").setParameter("name", "Ann").list();
      session.close();

      resp.setContentType("text/plain");
      try (PrintWriter out = resp.getWriter()) {
        out.println(loaded.name + " " + found.size());
      }
    }
  }

  /** Persists an entity, finds it with a new entity manager and with a JPQL query. */
  public static final class JpaServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      EntityManager em = App.entityManagerFactory.createEntityManager();
      em.getTransaction().begin();
      em.persist(new Person(1L, "Ann"));
      em.getTransaction().commit();
      em.close();

      em = App.entityManagerFactory.createEntityManager();
      Person found = em.find(Person.class, 1L);
      List<?> all = em.createQuery("select p from Person p where p.name = :name").setParameter("name", "Ann").getResultList();
      em.close();

      resp.setContentType("text/plain");
      try (PrintWriter out = resp.getWriter()) {
        out.println(found.name + " " + all.size());
      }
    }
  }
}
