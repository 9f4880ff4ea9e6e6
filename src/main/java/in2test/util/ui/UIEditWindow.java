package in2test.util.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Ventana independiente que muestra un texto completo para verlo o editarlo
 */
public class UIEditWindow extends JPanel {

  protected JFrame mainFrame = null;

  /**
   * @param rows filas visibles
   * @param cols columnas visibles
   * @param title titulo de la ventana
   * @param text texto a mostrar
   */
  public UIEditWindow(int rows, int cols, String title, String text) {
    this(title, newTextArea(rows, cols, text), null);
  }

  /**
   * Crea el frame con el componente a mostrar dentro de un scroll
   * @param size tamaño visible del scroll, null para el preferido del componente
   */
  protected UIEditWindow(String title, JComponent content, Dimension size) {
    JFrame.setDefaultLookAndFeelDecorated(true);
    mainFrame = new JFrame();
    mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setAlignmentX(Component.LEFT_ALIGNMENT);
    JScrollPane scroll = new JScrollPane(content);
    if (size != null) scroll.setPreferredSize(size);
    add(scroll);
    mainFrame.setTitle(title);
    mainFrame.setContentPane(this);
    mainFrame.pack();
    mainFrame.setVisible(true);
  }

  private static JTextArea newTextArea(int rows, int cols, String text) {
    JTextArea area = new JTextArea(text, rows, cols);
    area.setCaretPosition(0);
    return area;
  }

}
