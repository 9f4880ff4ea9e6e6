package in2test.util.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Boton cuyo comando de accion es su texto
 */
public class UIButton extends JButton {

  /**
   * @param label texto del boton y comando de accion
   * @param listener receptor de la accion
   * @param container dónde añadir el componente o null.
   */
  public UIButton(String label, ActionListener listener, Container container) {
    super(label);
    setActionCommand(label);
    addActionListener(listener);
    if (container != null) container.add(this);
  }

  /** Comando de accion que recibe el listener al pulsar el boton */
  public String action() {
    return getActionCommand();
  }

  /** Indica si el evento procede de este boton */
  public boolean pushed(ActionEvent e) {
    return e.getSource() == this;
  }

}
