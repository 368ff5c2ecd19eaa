package example.mappings;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import java.io.File;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/**
 * The application: a Vaadin 8 UI with two buttons in its servlet on embedded Tomcat; a click is a
 * server RPC call that reaches the button's listener.
 */
public final class VaadinApp {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("", new File(args[0]).getAbsolutePath());
    Wrapper servlet = Tomcat.addServlet(context, "vaadin", new VaadinServlet());
    servlet.addInitParameter("UI", Screen.class.getName());
    // Production mode tells Vaadin to serve its precompiled widgetset and themes.
    servlet.addInitParameter("productionMode", "true");
    context.addServletMappingDecoded("/*", "vaadin");
    tomcat.getConnector();
    tomcat.start();
    System.out.println("PORT " + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  public static class Screen extends UI {
    /**
     * One label per UI instance, so each browser UI shows only its own clicks.
     */
    final Label status = new Label();

    @Override
    protected void init(VaadinRequest request) {
      Button save = new Button("Save", new Save());
      // Fixed ids give the buttons stable element ids that a client can locate.
      save.setId("save");
      Button delete = new Button("Delete", new Delete());
      delete.setId("delete");
      setContent(new VerticalLayout(save, delete, status));
    }
  }

  public static class Save implements Button.ClickListener {
    /**
     * The cast holds because this listener is only attached to buttons created in Screen.init.
     */
    @Override
    public void buttonClick(Button.ClickEvent event) {
      ((Screen) event.getButton().getUI()).status.setValue("saved");
    }
  }

  public static class Delete implements Button.ClickListener {
    @Override
    public void buttonClick(Button.ClickEvent event) {
      ((Screen) event.getButton().getUI()).status.setValue("deleted");
    }
  }
}
