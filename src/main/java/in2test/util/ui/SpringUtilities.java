package in2test.util.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Utilidades para SpringLayout
 */
public class SpringUtilities {

  /**
   * Coloca los primeros rows*cols componentes de parent (con SpringLayout) en una rejilla:
   * cada columna tan ancha como su componente mas ancho y cada fila tan alta como su componente mas alto.
   * El tamaño de parent se ajusta al de la rejilla
   * @param parent contenedor con SpringLayout
   * @param rows numero de filas
   * @param cols numero de columnas
   * @param initialX posicion x de la primera columna
   * @param initialY posicion y de la primera fila
   * @param xPad separacion entre columnas
   * @param yPad separacion entre filas
   */
  public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
    SpringLayout layout = (SpringLayout) parent.getLayout();
    Spring x = Spring.constant(initialX);
    for (int c = 0; c < cols; c++) {
      Spring width = Spring.constant(0);
      for (int r = 0; r < rows; r++) width = Spring.max(width, getConstraints(parent, r, c, cols).getWidth());
      for (int r = 0; r < rows; r++) {
        SpringLayout.Constraints cons = getConstraints(parent, r, c, cols);
        cons.setX(x);
        cons.setWidth(width);
      }
      x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
    }
    Spring y = Spring.constant(initialY);
    for (int r = 0; r < rows; r++) {
      Spring height = Spring.constant(0);
      for (int c = 0; c < cols; c++) height = Spring.max(height, getConstraints(parent, r, c, cols).getHeight());
      for (int c = 0; c < cols; c++) {
        SpringLayout.Constraints cons = getConstraints(parent, r, c, cols);
        cons.setY(y);
        cons.setHeight(height);
      }
      y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
    }
    SpringLayout.Constraints pCons = layout.getConstraints(parent);
    pCons.setConstraint(SpringLayout.SOUTH, y);
    pCons.setConstraint(SpringLayout.EAST, x);
  }

  private static SpringLayout.Constraints getConstraints(Container parent, int row, int col, int cols) {
    SpringLayout layout = (SpringLayout) parent.getLayout();
    Component c = parent.getComponent(row * cols + col);
    return layout.getConstraints(c);
  }

}
