package in2test.util.ui;

import in2test.util.In2testException;

import java.awt.Container;
import java.awt.Dimension;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Clase básica para los campos de entrada que emparejan
 * un label(título) a la izquierda y un campo de entrada a la
 * derecha. La idea es poder declarar todo un formulario como Components
 * agrupados en BoxLayout horizontal y layout vertical de todos los paneles
 */
public class UIInput extends Container {
  
  /** indica si componentes en un box >0=horizontal, <0=vertical, 0=no está en un box */
  protected int inABox;
  /** Contenedor del label del campo */
  private JLabel lblContainer;
  /** Contenedor del Input del campo */
  public JTextComponent txtContainer;
  /** Contenedor para mostrar txtContainer. Bien txtContainer, bien un JScrollPane<-txtContainer si txtContainer es JTextArea */
  private Container txtContainerToAdd;
  /** Los componentes del enclosure del label del campo */
  private Container[] components;
  /** nombre de columna de la BD SQL */
  protected String dbColumn;
  /** tamaño mínimo: 0->el campo no está obligado a tener valor. > 0 = el campo es obligatorio y la longitud mínima del campo */
  protected int minCharSize;
  /** Lista de valores permitidos. Si no es null entonces los valores posibles son exclusivamente los aquí indicados */
  protected String[] allowedValues=null;

  /**
   * Constructor con lista de valores
   * @param label label del campo
   * @param content componente de entrada del campo
   * @param inABox indica si componentes en un box >0=horizontal, <0=vertical, 0=no está en un box
   * @param dbColumn nombre columna de BD asociado
   * @param minSize tamaño mínimo: 0->el campo no está obligado a tener valor. > 0 = el campo es obligatorio y la longitud mínima del campo
   * @param allowedValues Lista de valores permitidos. Si no es null entonces los valores posibles son exclusivamente los aquí indicados
   * @param container dónde añadir el componente o null.
   */
  public UIInput(String label, JTextComponent content, int inABox, String dbColumn, int minSize, String[] allowedValues, Container container) {
    this.lblContainer = new JLabel(label, JLabel.TRAILING);
    lblContainer.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    this.txtContainer = content;
    this.dbColumn = dbColumn;
    this.minCharSize = minSize;
    this.allowedValues = allowedValues;
    /* Lleva el label del componente al del nombre para mostrar en los mensajes de validación el label del input) */
    txtContainer.setName(label);
    /* si es JTextArea hay que introducirlo dentro de scroll */
    txtContainerToAdd = txtContainer;
    if (txtContainer instanceof JTextArea) {
      JScrollPane spContainer = new JScrollPane(txtContainer);
      txtContainerToAdd = spContainer;
    }
    else {
      //make sure the MaxSize is similar to preferred size (to avoid unused white space on the right)
      Dimension pref = txtContainer.getPreferredSize();
      Dimension max = txtContainer.getMaximumSize();
      txtContainer.setMaximumSize(new Dimension((int) max.getWidth(), (int) pref.getHeight()));
    }
    if (inABox != 0) {
      Box box = null;
      if (inABox > 0) box = Box.createHorizontalBox();
      else if (inABox < 0) box = Box.createVerticalBox();
      box.add(lblContainer);
      box.add(txtContainerToAdd);
      components = new Container[] { box };
    }
    else {
      components = new Container[] { lblContainer, txtContainerToAdd };
    }
    if (container != null) for (int i = 0; i < components.length; i++) container.add(components[i]);
  }
  
  /**
   * Constructor sin lista de valores
   * @param label label del campo
   * @param content componente de entrada del campo
   * @param inABox indica si componentes en un box >0=horizontal, <0=vertical, 0=no está en un box
   * @param dbColumn nombre columna de BD asociado
   * @param minSize tamaño mínimo: 0->el campo no está obligado a tener valor. > 0 = el campo es obligatorio y la longitud mínima del campo
   * @param container dónde añadir el componente o null.
   */
  public UIInput(String label, JTextComponent content, int inABox, String dbColumn, int minSize, Container container) {
    this(label, content, inABox, dbColumn, minSize, null, container);
  }

  @Override
  public Container[] getComponents() {
    return components;
  }

  public boolean isEmpty() {
    return this.getText().equals("");
  }
  
  /**
   * Obtener contenido del campo
   * @return contenido del campo
   */
  public String getText() {
    return txtContainer.getText().trim();
  }

  /**
   * Establecer texto en campo de entrada
   * @param s La cadena a mostrar
   */
  public void setText(String s) {
    if (s == null) txtContainer.setText("");
    else txtContainer.setText(s.trim());
    txtContainer.setCaretPosition(0);
  }
  
  /** 
   * Fill a field from a rs cursor
   * @param rs resultset cursor
   * @param colName column name 
   */
  public void setText(ResultSet rs, String colName) {
    try { setText(rs.getString(colName)); } catch (SQLException e) { throw new In2testException("UIInput.setText", "Exception reading column " + getColumn(), e); }
  }

  /**
   * Obtener el valor para montar una sentencia SQL. Cambia dependiendo del tipo. Esta implementación 'normal' devuelve el texto entre comillas simples con las comillas del texto escapadas, o NULL si está vacío
   * @return texto para entrar en SQL
   */
  public String getTextSQL() {
    String txt = getText().trim();
    if (txt.length() == 0) return "NULL";
    else return "'" + txt.replace("'", "''") + "'";
  }

  /**
   * Establecer el texto del label del campo
   * @param label etiqueta a mostrar
   */
  public void setLabel(String label) {
    lblContainer.setText(label);
  }
  
  /**
   * Activar salto de línea (si el componente lo permite).
   * @param wrap true=Wrap Mode LineWrap, false=Wrap Mode None
   */
  public void setLineWrap(boolean wrap) {
    if (txtContainer instanceof JTextArea) {
      ((JTextArea) txtContainer).setLineWrap(wrap);
      ((JTextArea) txtContainer).setWrapStyleWord(!wrap);
    }
  }
  
  /**
   * Activar salto de línea por espacios en blanco (si el componente lo permite).
   * @param wrap true=Wrap Mode Word, false=Wrap Mode None
   */
  public void setWordWrap(boolean wrap) {
    if (txtContainer instanceof JTextArea) {
      ((JTextArea) txtContainer).setLineWrap(wrap);
      ((JTextArea) txtContainer).setWrapStyleWord(wrap);
    }
  }
  
  /**
   * Obtener el nombre de la columna de la BD SQL asociada
   * @return nombre de columna de la tabla SQL
   */
  public String getColumn() {
    return dbColumn.trim();
  }

  /**
   * Validación del campo. Obligatoriedad del campo, longitud mínima y pertenencia a la lista de valores permitidos
   * @return Mensaje de error
   */
  public String getValidationMessage() {
    if (minCharSize > 0 && txtContainer.getText().trim().length() == 0) return message("Required field");
    else if (minCharSize > 0 && txtContainer.getText().trim().length() < minCharSize) return message("Minimun field length is " + minCharSize);
    else if (allowedValues != null) {
      boolean found = false;
      for (int i = 0; i < allowedValues.length; i++) if (this.getText().equals(allowedValues[i].trim())) found = true;
      if (!found) return message("Value is not within allowed values: " + Arrays.toString(allowedValues));
    }
    return "";
  }
  
  @Override
  public void validate() {
    String valMsg = this.getValidationMessage();
    if (!valMsg.equals("")) throw (new In2testException("Validation error", valMsg));
  }

  /**
   * Construir el mensaje adecuado para la validación
   * @param msg mensaje a mostrar
   * @return mensaje precedido del label del campo
   */
  protected String message(String msg) {
    return "'" + lblContainer.getText() + "': " + msg;
  }
  

}
