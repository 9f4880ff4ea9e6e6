package in2test.util.ui;

import in2test.util.In2testException;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;

/**
 * Ventana independiente que muestra una pagina html (solo lectura)
 */
public class UIEditWindowHtml extends UIEditWindow {

  /**
   * @param rows filas visibles
   * @param cols columnas visibles
   * @param title titulo de la ventana
   * @param url url de la pagina, p.e. file:nombre.html relativo al directorio de trabajo
   */
  public UIEditWindowHtml(int rows, int cols, String title, String url) {
    // Same visible size as a text area of rows x cols.
    super(title, newPage(url), new JTextArea(rows, cols).getPreferredScrollableViewportSize());
  }

  private static JEditorPane newPage(String url) {
    JEditorPane page = new JEditorPane();
    page.setEditable(false);
    try {
      page.setPage(url);
    } catch (IOException e) {
      throw new In2testException("UIEditWindowHtml", "Can't read " + url, e);
    }
    return page;
  }

}
