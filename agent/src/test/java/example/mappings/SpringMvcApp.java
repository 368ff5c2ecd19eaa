package example.mappings;

import java.io.File;
import java.io.IOException;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The application: two Spring MVC dispatchers on embedded Tomcat. Under /mvc the 3.1+ handler
 * mapping and adapter serve the users and orders; under /legacy the dispatcher's defaults of
 * Spring 4.3, the 3.0 annotation adapter, serve the accounts. The contexts hold plain beans (no
 * configuration classes, whose proxies Spring 4.3 can't make on Java 17).
 */
public final class SpringMvcApp {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("", new File(args[0]).getAbsolutePath());
    addDispatcher(context, "mvc", RequestMappingHandlerMapping.class, RequestMappingHandlerAdapter.class, Users.class, Orders.class);
    addDispatcher(context, "legacy", Accounts.class);
    tomcat.getConnector();
    tomcat.start();
    System.out.println("PORT " + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  /**
   * Each bean is registered under its simple class name. For "mvc" the list includes the handler
   * mapping and adapter, which the dispatcher then finds by type; "legacy" gets only its
   * controller.
   */
  private static void addDispatcher(Context context, String name, Class<?>... beans) {
    StaticWebApplicationContext spring = new StaticWebApplicationContext();
    for (Class<?> bean : beans) {
      // Only the class is given; the context creates the instance when it is refreshed.
      spring.registerSingleton(bean.getSimpleName(), bean);
    }
    // The dispatcher initialises the context it was handed. Load-on-startup makes that happen when
    // Tomcat starts, so both contexts are ready before the port is printed.
    Tomcat.addServlet(context, name, new DispatcherServlet(spring)).setLoadOnStartup(1);
    // The dispatcher matches paths within its servlet mapping, so /mvc/users/5 reaches
    // "/users/{id}".
    context.addServletMappingDecoded("/" + name + "/*", name);
  }

  private static void write(HttpServletResponse response, String text) throws IOException {
    response.setContentType("text/html");
    response.getWriter().write(text);
  }

  @Controller
  public static class Users {
    /**
     * A void method that takes the response writes the answer itself, so Spring resolves no view.
     */
    @RequestMapping(value = "/users/{id}", method = RequestMethod.GET)
    public void user(@PathVariable("id") String id, HttpServletResponse response) throws IOException {
      write(response, "user " + id);
    }
  }

  /**
   * The class-level path is joined with the method's, so /mvc/orders/7/items/3 gives "item 3 of
   * order 7".
   */
  @Controller
  @RequestMapping("/orders/{orderId}")
  public static class Orders {
    @RequestMapping(value = "/items/{itemId}", method = RequestMethod.GET)
    public void item(@PathVariable("orderId") String orderId, @PathVariable("itemId") String itemId, HttpServletResponse response) throws IOException {
      write(response, "item " + itemId + " of order " + orderId);
    }
  }

  @Controller
  public static class Accounts {
    @RequestMapping(value = "/accounts/{accountId}", method = RequestMethod.GET)
    public void account(@PathVariable("accountId") String accountId, HttpServletResponse response) throws IOException {
      write(response, "account " + accountId);
    }

    /**
     * GET /legacy/accounts/9/cards/2 gives "card 2 of account 9".
     */
    @RequestMapping(value = "/accounts/{accountId}/cards/{cardId}", method = RequestMethod.GET)
    public void card(@PathVariable("accountId") String accountId, @PathVariable("cardId") String cardId, HttpServletResponse response) throws IOException {
      write(response, "card " + cardId + " of account " + accountId);
    }
  }
}
