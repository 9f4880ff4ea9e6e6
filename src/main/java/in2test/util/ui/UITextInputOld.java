package in2test.util.ui;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

@SuppressWarnings("serial")
public class UITextInputOld extends Container {
  
  protected JTextComponent txtContainer = null;
  protected boolean        hasScroll    = false; 

  
  
  /**
   * Mantiene un Text Field con un label asociado junto al Text Field, 
   * preparado para que sea soltado en un Container.
   * <p>
   * Si Rows es mayor que 1, se crea un Text Area con barra de desplazamiento.
   * 
   * @param label Etiqueta del Text Field.
   * @param rows Número de filas del Text Area (es un TextField si es 1,
   *             Password field si rows es menor que 1).
   * @param columns Número de carácteres del Text Field (Columnas del Text Area).
   * @param horizontalBox True=Muestra el Label a la izquierda. False= arriba.
   * @param container Container donde insertar el TextField con su Label.
   */
  public UITextInputOld(String label, int rows, int columns, boolean horizontalBox, Container container) {

    super();
    
    // Prepare Main Container
    if (horizontalBox) 
      this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    else 
      this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    // Prepara los componentes
    JLabel lblContainer  = new JLabel(label);
    // Left-aligns the label along the box, which matters when the label sits above the field.
    lblContainer.setAlignmentX(LEFT_ALIGNMENT);
        
    // The text area goes inside a scroll pane and the pane is added, not the area; txtContainer
    // still points at the area so getText and setText work on it.
    if (rows > 1) {
      txtContainer = new JTextArea(rows, columns);
      hasScroll = true;
      JScrollPane spContainer = new JScrollPane(txtContainer);
      this.add(lblContainer);
      this.add(spContainer);
    }
    else {
      if (rows == 1) txtContainer = new JTextField(columns);
      else           txtContainer = new JPasswordField(columns);
      Dimension pref = txtContainer.getPreferredSize();
      Dimension max  = txtContainer.getMaximumSize();
      // Caps the maximum height at the preferred height, so BoxLayout never stretches a one-line
      // field vertically; the width can still grow.
      txtContainer.setMaximumSize(new Dimension((int)max.getWidth(), (int)pref.getHeight()));
      this.add(lblContainer);
      this.add(txtContainer);
    }
    txtContainer.setName(label);

    if (container != null) container.add(this);
  }
  
  
  
  public String getText() {
    return txtContainer.getText();
  }

  
  
  public void setText(String text) {
    txtContainer.setText(text);
    // The cast holds because hasScroll is only true when a JTextArea was created. Moving the caret
    // to 0 shows the start of the new text.
    if (hasScroll) ((JTextArea)txtContainer).setCaretPosition(0);
  }


}
