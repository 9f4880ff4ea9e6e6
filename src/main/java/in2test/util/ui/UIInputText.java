package in2test.util.ui;

import java.awt.Container;

import javax.swing.text.JTextComponent;

public class UIInputText extends UIInput {

  /** Longitud máxima de caracteres del campo */
  private int maxTextSize;
  
  /**
   * Campo de entrada
   * @param label label del campo
   * @param content componente de entrada del campo
   * @param inABox indica si componentes en un box >0=horizontal, <0=vertical, 0=no está en un box
   * @param dbColumn nombre columna de BD asociado
   * @param minSize tamaño mínimo: 0->el campo no está obligado a tener valor. > 0 = el campo es obligatorio y la longitud mínima del campo
   * @param maxSize tamaño máximo: longitud máxima del campo
   * @param container dónde añadir el componente o null.
   */
  public UIInputText(String label, JTextComponent content, int inABox, String dbColumn, int minSize, int maxSize, Container container) {
    super(label, content, inABox, dbColumn, minSize, null, container);
    this.maxTextSize = maxSize;
  }
  
  /**
   * Campo de entrada
   * @param label label del campo
   * @param content componente de entrada del campo
   * @param inABox indica si componentes en un box >0=horizontal, <0=vertical, 0=no está en un box
   * @param dbColumn nombre columna de BD asociado
   * @param minSize tamaño mínimo: 0->el campo no está obligado a tener valor. > 0 = el campo es obligatorio y la longitud mínima del campo
   * @param allowedValues lista de valores permitidos
   * @param container dónde añadir el componente o null.
   */
  public UIInputText(String label, JTextComponent content, int inABox, String dbColumn, int minSize, String[] allowedValues, Container container) {
    super(label, content, inABox, dbColumn, minSize, allowedValues, container);
    this.maxTextSize = 0;
  }
  
  /**
   * Obtener el valor para montar una sentencia SQL. Esta implementación devuelve el texto entre comillas simples y las comillas del texto se escapan para evitar inyección SQL
   * @return texto para entrar en SQL
   */
  @Override
  public String getTextSQL() {
    String txt = getText().trim();
    if (txt.length() == 0) return "NULL";
    else return "'" + txt.replace("'", "''") + "'";
  }
  
  /**
   * Validación de campo. Obligatoriedad del campo y que no supere la longitud máxima
   * @return Mensaje de error
   */
  @Override
  public String getValidationMessage() {
    String generalMessage = super.getValidationMessage();
    if (generalMessage.length() > 0) return generalMessage;
    if (allowedValues == null) {
      if (txtContainer.getText().length() > maxTextSize) return message("La longitud maxima del campo es " + this.maxTextSize);
    }
    return "";
  }

}
