package in2test.util.ui;

import in2test.util.Log;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * Campo de entrada numérico
 */
public class UIInputInteger extends UIInput {

  /** Valor mínimo admitido */
  private long minValue = Long.MIN_VALUE;
  /** Valor máximo admitido */
  private long maxValue = Long.MAX_VALUE;

  /**
   * Campo de entrada
   * @param label label del campo
   * @param content componente de entrada del campo
   * @param inABox indica si componentes en un box >0=horizontal, <0=vertical, 0=no está en un box
   * @param dbColumn nombre columna de BD asociado
   * @param required el campo es obligatorio
   * @param minValue valor mínimo admitido
   * @param maxValue valor máximo admitido
   * @param container dónde añadir el componente o null.
   */
  public UIInputInteger(String label, JTextField content, int inABox, String dbColumn, boolean required, long minValue, long maxValue, Container container) {
    super(label, content, inABox, dbColumn, required?1:0, null, container);
    this.minValue = minValue;
    this.maxValue = maxValue;
    Dimension pref = txtContainer.getPreferredSize();
    txtContainer.setMaximumSize(new Dimension(85, (int) pref.getHeight()));
  }
  
  public UIInputInteger(String label, JTextField content, int inABox, String dbColumn, boolean required, String[] allowedValues, Container container) {
    super(label, content, inABox, dbColumn, required?1:0, allowedValues, container);
  }
  
  /**
   * Obtener el valor numérico del campo
   * @return valor
   */
  public long getLong() {
    return Long.valueOf(txtContainer.getText().trim());
  }
  
  /**
   * Obtener el valor numérico del campo, pero si el campo es vacío, devolver un valor por defecto
   * @param defaultValue valor a devolver si el campo está vacío
   * @return valor
   */
  public long getLong(long defaultValue) {
    if (txtContainer.getText().trim().equals("")) return defaultValue;
    return Long.valueOf(txtContainer.getText().trim());
  }
  
  /**
   * Obtener el valor numérico del campo
   * @return valor
   */
  public int getInt() {
    return Integer.valueOf(txtContainer.getText().trim());
  }
  
  /**
   * Obtener el valor numérico del campo, pero si el campo es vacío, devolver un valor por defecto
   * @param defaultValue valor a devolver si el campo está vacío
   * @return valor
   */
  public int getInt(int defaultValue) {
    if (txtContainer.getText().trim().equals("")) return defaultValue;
    return Integer.valueOf(txtContainer.getText().trim());
  }
  
  /**
   * Obtener el valor para montar una sentencia SQL. Devuelve el número entero, o NULL si está vacío
   * @return texto para entrar en SQL
   */
  @Override
  public String getTextSQL() {
    String txt = getText().trim();
    if (txt.length() == 0) return "NULL";
    else return Long.toString(Long.parseLong(txt));
  }
  
  /**
   * Validación de campo. Obligatoriedad del campo, que sea entero y que esté dentro del rango admitido
   * @return Mensaje de error
   */
  @Override
  public String getValidationMessage() {
    long num;
    String generalMessage = super.getValidationMessage();
    if (generalMessage.length() > 0) return generalMessage;
    if (this.getText().trim().length() != 0) {
      try { num = this.getLong(); } catch (Exception e) { 
        Log.write("UIInputInteger.getValidationMessage: Field value must be integer",e);
        return message("Field value must be integer");
      }
      if (allowedValues == null) {
        if (num < minValue || num > maxValue) return message("Field value must be between " + this.minValue + " and " + this.maxValue);
      }
    }
    return "";
  }
  
}
