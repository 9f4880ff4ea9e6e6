package in2test.util.ui;

import in2test.util.Dates;
import in2test.util.In2testException;

import java.awt.Container;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JTextField;

public class UIInputDate extends UIInput {
  /** Mínima fecha admitida */
  private String minDate;
  /** Máxima fecha admitida */
  private String maxDate;
  
  /**
   * 
   * @param label label del campo
   * @param content componente de entrada del campo
   * @param inABox indica si componentes en un box >0=horizontal, <0=vertical, 0=no está en un box
   * @param dbColumn nombre columna de BD asociado
   * @param required campo tiene que tener valor
   * @param minDate mínima fecha admitida
   * @param maxDate máxima fecha admitida
   * @param container dónde añadir el componente o null.
   */
  public UIInputDate(String label, JTextField content, int inABox, String dbColumn, boolean required, String minDate, String maxDate, Container container) {
    super(label, content, inABox, dbColumn, required?1:0, null, container);
    this.minDate = minDate;
    this.maxDate = maxDate;
    new Dates(minDate);  //lanza una excepción si no es una fecha correcta
    new Dates(maxDate);  //lanza una excepción si no es una fecha correcta
  }
  
  /**
   * Obtener el Dates asociado al campo
   * @return la fecha almacenada en el campo
   */
  public Dates getDateTime() {
    return new Dates(this.getText());
  }


  /**
   * Obtener el valor para montar una sentencia SQL. Devuelve la fecha en formato ISO entre comillas simples, o NULL si está vacío
   * @return texto para entrar en SQL
   */
  @Override
  public String getTextSQL() {
    String txt = getText().trim();
    if (txt.length() == 0) return "NULL";
    else {
      String dtSQL = this.getDateTime().toISOString();
      return "'" + dtSQL + "'";
    }
  }
  
  /** 
   * Fill a field from a rs cursor
   * @param rs resultset cursor
   * @param colName column name 
   */
  @Override
  public void setText(ResultSet rs, String colName) {
    try { 
      Date d = rs.getDate(colName);
      if (rs.wasNull()) setText("");
      else {
        Dates dt = new Dates(d);
        setText(dt.toISOString());
      }
    } catch (SQLException e) { throw new In2testException("UIInputDate.setTex", "Exception reading column " + getColumn(), e); }
  }
  
  /**
   * Validación de campo. Obligatoriedad del campo, formato de fecha y que esté dentro del rango admitido
   * @return Mensaje de error
   */
  @Override
  public String getValidationMessage() {
    String generalMessage = super.getValidationMessage();
    if (generalMessage.length() > 0) return generalMessage;
    if (this.getText().trim().length() != 0) {
      int[] dat = Dates.parseISOString(this.getText(), true);
      if (dat == null) return message("El formato no es yyyy-mm-dd");
      else {
        if (this.getText().compareTo(minDate) < 0 || this.getText().compareTo(maxDate) > 0) {
          return message("El valor del campo debe estar comprendido entre " + this.minDate + " y " + this.maxDate);
        }
      }
    }
    return "";
  }
  
}
