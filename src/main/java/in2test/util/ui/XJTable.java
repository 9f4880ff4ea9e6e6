package in2test.util.ui;

import in2test.util.xml.XNode;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * JTable sobre un XJTableModel: cada fila es un nodo hijo del XNode cargado (loadResultSet).
 * Se ordena pulsando en las cabeceras; panel es el scroll que lo contiene y que se añade a la ventana.
 */
public class XJTable extends JTable {

  /** Ancho maximo de una columna al ajustarla a su contenido */
  private static final int MAX_COLUMN_WIDTH = 400;

  public JScrollPane panel;
  /** Celda seleccionada antes de vaciar la tabla, para volver a ella tras recargarla */
  private int lastSelectedRow = -1;
  private int lastSelectedColumn = -1;

  /**
   * @param width ancho visible
   * @param height alto visible
   */
  public XJTable(int width, int height) {
    super(new XJTableModel());
    getModel().setEditableCells(false);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    getTableHeader().addMouseListener(getModel().new ColumnListener(this));
    setPreferredScrollableViewportSize(new Dimension(width, height));
    panel = new JScrollPane(this);
  }

  @Override
  public XJTableModel getModel() {
    return (XJTableModel) super.getModel();
  }

  public void loadResultSet(XNode rs) {
    getModel().loadResultSet(rs);
  }

  /** Vacia la tabla recordando la fila seleccionada */
  public void clearResultSet() {
    lastSelectedRow = getSelectedRow();
    lastSelectedColumn = getSelectedColumn();
    getModel().clearResultSet();
  }

  public void noignoreColumn(String col) {
    getModel().noignoreColumn(col);
  }

  /** Contenido de la celda en la columna de nombre dado (null si la celda no tiene valor) */
  public String getStringAt(int row, String colName) {
    Object value = getModel().getValueAt(row, getModel().findColumn(colName));
    return value == null ? null : value.toString();
  }

  public int getIntAt(int row, String colName) {
    return Integer.parseInt(getStringAt(row, colName));
  }

  /**
   * Selecciona, tras recargar la tabla, la celda que estaba seleccionada antes de vaciarla o la ultima fila
   * @param lastRow true para la ultima fila de la tabla, false para la que estaba seleccionada
   * @param visible true para desplazar la vista hasta la fila
   */
  public void selectLastPosition(boolean lastRow, boolean visible) {
    int row = lastRow ? getRowCount() - 1 : lastSelectedRow;
    if (row < 0 || row >= getRowCount()) return;
    setRowSelectionInterval(row, row);
    if (!lastRow && lastSelectedColumn >= 0 && lastSelectedColumn < getColumnCount()) setColumnSelectionInterval(lastSelectedColumn, lastSelectedColumn);
    if (visible) scrollRectToVisible(getCellRect(row, 0, true));
  }

  public void selectRow(int row) {
    setRowSelectionInterval(row, row);
    scrollRectToVisible(getCellRect(row, 0, true));
  }

  /**
   * false: las columnas mantienen su ancho y la tabla se desplaza en horizontal;
   * true: las columnas se ajustan al ancho visible
   */
  public void setAutoFitColumns(boolean autoFit) {
    setAutoResizeMode(autoFit ? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF);
  }

  /** Ajusta el ancho de cada columna a su cabecera y contenido */
  public void selfAdjustColumns() {
    for (int col = 0; col < getColumnCount(); col++) {
      TableColumn column = getColumnModel().getColumn(col);
      TableCellRenderer header = getTableHeader().getDefaultRenderer();
      int width = header.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col).getPreferredSize().width;
      for (int row = 0; row < getRowCount(); row++) {
        Component cell = prepareRenderer(getCellRenderer(row, col), row, col);
        width = Math.max(width, cell.getPreferredSize().width);
      }
      column.setPreferredWidth(Math.min(width + getIntercellSpacing().width + 4, MAX_COLUMN_WIDTH));
    }
  }

}
