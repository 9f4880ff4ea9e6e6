package in2test.util.ui;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Un Jpanel con un título que puede contener cualquier componente y que permitirá dsplegarlos en vertical.
 * Es útil para mostrar un conjunto de campos de entrada. Se pueden colocar dos grupos juntos arriba y abajo
 * separados por un Splitter
 */
public class UIGroup extends JPanel {

  private UIGroup(String label, Container[] compArray, int inABox, boolean inSpringLayout, Container container) {
    if (inABox > 0) setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    else if (inABox < 0) setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    else if (inSpringLayout) setLayout(new SpringLayout());
    //borde con título
    if (!label.equals("")) setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(label), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    //añadir componentes
    for (int i = 0; i < compArray.length; i++) {
      if (compArray[i] instanceof UIInput) {
        UIInput comp = (UIInput) compArray[i];
        for (int j = 0; j < comp.getComponents().length; j++) add(comp.getComponents()[j]);
      }
      else add(compArray[i]);
    }
    if (container != null) container.add(this);
  }
  
  /**
   * Para 2 columnas layoutadas como grupo de labels + grupo de inputs
   * @param label título
   * @param compArray componentes ordenados primero labels y al final los inputs
   * @param container container al que añadir el UIgroup
   */
  public UIGroup(String label, Container[] compArray, Container container) {
    this(label , compArray, 0, true, container);
    // Lay out the panel. 
    SpringUtilities.makeCompactGrid(this,
        compArray.length, 2,  //rows, cols
        3, 3,                 //initX, initY
        1, 1);                //xPad, yPad
  }

  /**
   * Layout libre en vertical o en horizontal
   * @param label título
   * @param compArray lista ordenada de componentes
   * @param horizontalBox true para layout horizontal
   * @param container container al que añadir el UIgroup
   */
  public UIGroup(String label, Container[] compArray, boolean horizontalBox, Container container) {
    this(label , compArray, horizontalBox ? 1 : -1, false, container);
  }
  
  public void setLabel(String label) {
    if (!label.equals("")) setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(label), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
  }
  
}
