package in2test.util.ui;

import java.sql.ResultSet;
import java.util.ArrayList;

public class UIInputGroup {
  
  protected ArrayList items = new ArrayList();

  public UIInputGroup(UIInput[] items) {
    for (int i = 0; i < items.length; i++) this.add(items[i]);
  }

  public void add(UIInput item) {
    items.add(item);
  }

  /**
   * Obtener la definición de un item (columna)
   * @param i número del item
   * @return definición 
   */
  protected UIInput get(int i) {
    return (UIInput) items.get(i);
  }
  
  public String getValidationMessage() {
    StringBuilder allmsg = new StringBuilder();
    for (int i = 0; i < items.size(); i++) {
      String msg = get(i).getValidationMessage();
      if (msg.length() != 0) {
        if (allmsg.length() != 0) allmsg.append("\n");
        allmsg.append(msg);
      }
    }
    return allmsg.toString();
  }
  
  /**
   * Añadir un elemento a una cadena, separado por coma
   * @param s0 cadena existente
   * @param s1 elemento a añadir
   * @return s0 coma s1
   */
  private String addWithComa(String s0, String s1) {
    if (s0.length() != 0) s0 += ", ";
    return s0 + s1;
  }
  
  /**
   * Obtener los nombres Sql de las columnas
   * @return los nombres SQL con , separados
   */
  public String getSQLColumns() {
    String s=""; 
    for (int i = 0; i < items.size(); i++) s = addWithComa(s, get(i).getColumn());
    return s;
  }
  
  /**
   * Obtener los valores de las columnas
   * @return los valores de la forma 1, 2, 3
   */
  public String getSQLValues() {
    String s=""; 
    for (int i = 0; i < items.size(); i++) s = addWithComa(s, get(i).getTextSQL());
    return s;
  }
  
  /**
   * Obtener un set de lo valores de las columnas
   * @return col1=1, col2=2...
   */
  public String getSQLSet() {
    String s=""; 
    for (int i = 0; i < items.size(); i++) s = addWithComa(s, get(i).getColumn() + "=" + get(i).getTextSQL());
    return s;
  }
  
  public String getSQLInsert(String table) {
    return "INSERT INTO " + table + " (" + getSQLColumns() + ") VALUES (" + getSQLValues() + ")";
  }
  
  public String getSQLUpdate(String table, String whereCondition) {
    return "UPDATE " + table + " SET " + getSQLSet() + " WHERE " + whereCondition;
  }
  
  public void fillFromResultSet(ResultSet rs) {
    for (int i = 0; i < items.size(); i++) get(i).setText(rs, get(i).getColumn());
  }

}
