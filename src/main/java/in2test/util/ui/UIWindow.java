package in2test.util.ui;

import in2test.application.common.In2testConfigBase;
import in2test.util.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Ventana principal de una aplicacion: un JPanel que crea su propio JFrame, con barra de menu,
 * linea de estado, dialogos de mensaje y error y los settings del usuario, guardados en un fichero
 * de propiedades con el nombre de la aplicacion.
 * Los componentes se crean en el constructor de las subclases; initialize construye y muestra el frame.
 */
public class UIWindow extends JPanel implements ActionListener {

  protected JFrame mainFrame = null;
  /** Linea de estado, se coloca al final de la ventana en initialize */
  protected JLabel lblStatus = new JLabel(" ");
  /** Settings del usuario, disponibles en loadSettings y saveSettings */
  protected Settings settings = null;

  public UIWindow() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setAlignmentX(Component.LEFT_ALIGNMENT);
  }

  /**
   * Construye el frame con el menu (getMenuBar) y la linea de estado, lee los settings (loadSettings) y muestra la ventana.
   * Se llama desde la subclase una vez creados todos sus componentes
   * @param title titulo de la ventana, null para el titulo de la aplicacion configurada
   */
  protected void initialize(String title) {
    JFrame.setDefaultLookAndFeelDecorated(true);
    mainFrame = new JFrame();
    // Closing the window saves the settings like Exit does.
    mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    mainFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        storeSettings();
      }
    });
    mainFrame.setTitle(title == null ? In2testConfigBase.APPLICATION_TITLE : title);
    mainFrame.setJMenuBar(getMenuBar());
    // Full width, so the text starts at the left edge.
    lblStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
    lblStatus.setMaximumSize(new Dimension(Short.MAX_VALUE, lblStatus.getPreferredSize().height));
    add(lblStatus);

    settings = new Settings(In2testConfigBase.APPLICATION_NAME + ".properties");
    loadSettings();

    mainFrame.setContentPane(this);
    mainFrame.pack();
    mainFrame.setVisible(true);
  }

  /**
   * Barra de menu de la ventana; las subclases añaden sus menus con appendToMenu
   */
  protected JMenuBar getMenuBar() {
    return new JMenuBar();
  }

  /**
   * Añade opciones a un menu de la barra, creando el menu si no existe.
   * El comando de accion de cada opcion es su texto
   * @param menuName texto del menu
   * @param items textos de las opciones
   * @param separator true para separar las opciones de las que ya tenga el menu
   * @param menuBar barra de menu
   * @param listener receptor de las acciones
   */
  protected void appendToMenu(String menuName, String[] items, boolean separator, JMenuBar menuBar, ActionListener listener) {
    JMenu menu = null;
    for (int i = 0; i < menuBar.getMenuCount(); i++)
      if (menuBar.getMenu(i).getText().equals(menuName)) menu = menuBar.getMenu(i);
    if (menu == null) {
      menu = new JMenu(menuName);
      menuBar.add(menu);
    }
    if (separator && menu.getItemCount() > 0) menu.addSeparator();
    for (int i = 0; i < items.length; i++) {
      JMenuItem item = new JMenuItem(items[i]);
      item.setActionCommand(items[i]);
      item.addActionListener(listener);
      menu.add(item);
    }
  }

  /** Copia los settings a los campos de la ventana */
  protected void loadSettings() {
  }

  /** Copia los campos de la ventana a los settings (se graban despues en el fichero) */
  protected void saveSettings() {
  }

  private void storeSettings() {
    if (settings == null) return;
    saveSettings();
    settings.save();
  }

  public void actionPerformed(ActionEvent e) {
    try {
      executeActions(e.getActionCommand());
    } catch (Throwable t) {
      Log.write("UIWindow.actionPerformed: " + e.getActionCommand(), t);
      errorMessage(t.getMessage() == null ? t.toString() : t.getMessage());
    }
  }

  /**
   * Ejecuta la accion indicada por su texto; las subclases tratan las suyas y pasan el resto a la superclase.
   * Exit guarda los settings y cierra la ventana
   */
  public void executeActions(String action) throws Throwable {
    if (action.equals("Exit")) {
      storeSettings();
      mainFrame.dispose();
    }
  }

  /**
   * Muestra un texto en la linea de estado (en el thread de Swing)
   */
  public void setStatus(String status) {
    lblStatus.setText(status);
    // Long tasks run in the event thread in synchronous mode: paint now, not after they end.
    if (SwingUtilities.isEventDispatchThread()) lblStatus.paintImmediately(lblStatus.getVisibleRect());
  }

  public void messageWindow(String title, String message) {
    JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public void errorMessage(String message) {
    JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Settings del usuario: propiedades leidas y grabadas en un fichero
   */
  public static class Settings {
    private Properties prop = new Properties();
    private String fileName;

    public Settings(String fileName) {
      this.fileName = fileName;
      if (!new File(fileName).exists()) return;
      try (InputStream in = new FileInputStream(fileName)) {
        prop.load(in);
      } catch (IOException e) {
        Log.warn("UIWindow.Settings: can't read " + fileName, e);
      }
    }

    /** Valor de un setting, "" si no existe */
    public String getString(String key) {
      return prop.getProperty(key, "");
    }

    public void set(String key, String value) {
      prop.setProperty(key, value);
    }

    public void save() {
      try (OutputStream out = new FileOutputStream(fileName)) {
        prop.store(out, null);
      } catch (IOException e) {
        Log.warn("UIWindow.Settings: can't write " + fileName, e);
      }
    }
  }

}
