package in2test.util.ui;

import in2test.application.common.In2testConfigBase;
import in2test.application.common.SQLToolsConfig;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Plantilla de las herramientas SQL: conexion a la base de datos, esquema y lista de queries SQL
 * en la parte superior (schSchemaAll), menus File y Help, linea de estado y settings.
 * El constructor solo crea los componentes; la subclase los coloca, y cuando ha creado los suyos
 * llama a initialize, que construye el menu y lee los settings.
 */
public class SQLToolsTemplate extends UIWindow implements ListSelectionListener {

  /**
   * Datos de conexion JDBC a la base de datos
   */
  public static class ConnectionPanel {
    public UIInput inDriver = new UIInput("JDBC Driver: ", new JTextField(40), 0, "", 0, null);
    public UIInput inUrl = new UIInput("JDBC Url: ", new JTextField(40), 0, "", 0, null);
    public UIInput inUser = new UIInput("User: ", new JTextField(40), 0, "", 0, null);
    public UIInput inPassword = new UIInput("Password: ", new JPasswordField(40), 0, "", 0, null);
    public UIInput inCatalog = new UIInput("Catalog: ", new JTextField(40), 0, "", 0, null);
    public UIInput inSchema = new UIInput("Schema: ", new JTextField(40), 0, "", 0, null);
    public UIGroup panel = new UIGroup("Database Connection", new Container[] {inDriver, inUrl, inUser, inPassword, inCatalog, inSchema}, null);

    /** Abre una nueva conexion con los datos actuales */
    public Data getData() {
      DataConnection conn = new DataConnection(inDriver.getText(), inUrl.getText(), inUser.getText(), inPassword.getText());
      return new Data("dboriginal", conn);
    }
  }

  public ConnectionPanel cp = new ConnectionPanel();
  /** Informacion de la plataforma de la base de datos (tras conectar) */
  public JLabel lblPlatformInfo = new JLabel(" ");
  public UIButton btnGenerateSchema = new UIButton("Generate Schema", null, null);
  public UIButton btnLoadAllTables = new UIButton("Load All Tables", null, null);
  public UIGroup schGroup = new UIGroup("Schema", new Container[] {btnGenerateSchema}, true, null);
  public UIInput inSource = new UIInput("", new JTextArea(8, 80), 0, "", 0, null);
  public UIGroup inSourceGroup = new UIGroup("SQL", new Container[] {inSource}, false, null);
  public UIGroup schSchemaAll = new UIGroup("", new Container[] {cp.panel, lblPlatformInfo, schGroup, btnLoadAllTables, inSourceGroup}, false, this);

  protected static final String BTN_ABOUT = "About";

  public SQLToolsTemplate() {
    // Full width, so the text starts at the left edge.
    lblPlatformInfo.setAlignmentX(CENTER_ALIGNMENT);
    lblPlatformInfo.setMaximumSize(new Dimension(Short.MAX_VALUE, lblPlatformInfo.getPreferredSize().height));
  }

  @Override
  protected JMenuBar getMenuBar() {
    JMenuBar menuBar = super.getMenuBar();
    appendToMenu("File", new String[] {}, false, menuBar, this);
    appendToMenu("Help", new String[] {BTN_ABOUT}, false, menuBar, this);
    return menuBar;
  }

  @Override
  protected void loadSettings() {
    super.loadSettings();
    cp.inDriver.setText(settings.getString("driver"));
    cp.inUrl.setText(settings.getString("url"));
    cp.inUser.setText(settings.getString("user"));
    cp.inPassword.setText(settings.getString("password"));
    cp.inCatalog.setText(settings.getString("catalog"));
    cp.inSchema.setText(settings.getString("schema"));
  }

  @Override
  protected void saveSettings() {
    super.saveSettings();
    settings.set("driver", cp.inDriver.getText());
    settings.set("url", cp.inUrl.getText());
    settings.set("user", cp.inUser.getText());
    settings.set("password", cp.inPassword.getText());
    settings.set("catalog", cp.inCatalog.getText());
    settings.set("schema", cp.inSchema.getText());
  }

  @Override
  public void executeActions(String action) throws Throwable {
    if (action.equals(BTN_ABOUT)) messageWindow(BTN_ABOUT, SQLToolsConfig.getCredits());
    else super.executeActions(action);
  }

  /** Las subclases tratan los cambios de seleccion de sus tablas */
  public void valueChanged(ListSelectionEvent event) {
  }

  /**
   * Configura la aplicacion al arrancar (antes de crear la ventana): version, entorno de
   * produccion o desarrollo (segun el directorio de trabajo) y las urls de los servicios dadas como
   * argumentos sqlfpcws=URL y sqlmutationws=URL
   * @param name nombre de la aplicacion (tambien el del fichero de settings)
   * @param title titulo de la aplicacion
   * @param args argumentos de la linea de comandos
   * @param version version, de la que se toman major.minor
   * @return false si algun argumento no es valido (tras mostrar el uso)
   */
  public static boolean configureMain(String name, String title, String[] args, String version) {
    String[] parts = version.split("[.-]");
    In2testConfigBase.configure(name, title, getVersionNumber(parts, 0), getVersionNumber(parts, 1));
    for (int i = 0; i < args.length; i++) {
      String[] arg = args[i].split("=", 2);
      if (arg.length == 2 && (arg[0].equals("sqlfpcws") || arg[0].equals("sqlmutationws"))) {
        In2testConfigBase.setServiceURL(arg[0], arg[1]);
      } else {
        System.out.println("Invalid argument: " + args[i]);
        System.out.println("Usage: " + name + " [sqlfpcws=URL] [sqlmutationws=URL]");
        return false;
      }
    }
    return true;
  }

  private static int getVersionNumber(String[] parts, int position) {
    try {
      return Integer.parseInt(parts[position]);
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /** Url del servicio de generacion de reglas SQLFpc */
  public static String getSqlFpcUrl() {
    return In2testConfigBase.getServiceURL("sqlfpcws");
  }

  /** Url del servicio de generacion de mutantes */
  public static String getSqlMutationUrl() {
    return In2testConfigBase.getServiceURL("sqlmutationws");
  }

}
