package example.mappings;

import com.opensymphony.xwork2.Action;
import java.io.File;
import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * The application: Struts 2 actions (example/mappings/struts.xml) behind its filter on embedded
 * Tomcat; the action names hold named path variables.
 */
public final class StrutsApp {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("", new File(args[0]).getAbsolutePath());
    FilterDef filter = new FilterDef();
    filter.setFilterName("struts");
    filter.setFilterClass(StrutsPrepareAndExecuteFilter.class.getName());
    filter.addInitParameter("config", "struts-default.xml,example/mappings/struts.xml");
    context.addFilterDef(filter);
    FilterMap mapping = new FilterMap();
    mapping.setFilterName("struts");
    mapping.addURLPattern("/*");
    context.addFilterMap(mapping);
    // the filter serves the actions; requests reach it only through a mapped servlet
    Tomcat.addServlet(context, "default", new HttpServlet() { });
    context.addServletMappingDecoded("/", "default");
    tomcat.getConnector();
    tomcat.start();
    System.out.println("PORT " + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  /** The segments of the request's path: "", then the namespace and the action name's parts. */
  private static String[] path() {
    return ServletActionContext.getRequest().getRequestURI().split("/");
  }

  private static String write(String text) throws IOException {
    HttpServletResponse response = ServletActionContext.getResponse();
    response.setContentType("text/html");
    response.getWriter().write(text);
    return Action.NONE;
  }

  /** /users/{id} */
  public static class User {
    public String execute() throws IOException {
      return write("user " + path()[2]);
    }
  }

  /** /orders/{orderId}/items/{itemId} */
  public static class Item {
    public String execute() throws IOException {
      String[] path = path();
      return write("item " + path[4] + " of order " + path[2]);
    }
  }
}
