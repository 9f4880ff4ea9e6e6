package in2test.util.ui;

import in2test.util.Log;
import in2test.util.Str;
import in2test.util.StrCI;
import in2test.util.TimeCounter;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * <p>
 * The xtgen JTable Model.<br>
 * </p>
 */
public class XJTableModel extends AbstractTableModel {
	public static final boolean LOG = false;
	static final long serialVersionUID = 0;
	protected transient List datos; // Data
	protected transient List clases; // Column types
	protected transient List etiquetas; // Column names
	protected boolean editableCells = true; // Are cells' contents editable?
	protected boolean[] sortOrders; // What to do when column sorting
	protected transient List totalValues; // Column totals
	protected transient List totalCodes; // Column total codes
	protected transient List numeratorList; // numerator column for percentages
	protected transient List denominatorList; // denominator column for percentages
	protected transient List scales; // Column scale factors
	protected int columnasFijas = 0; // number of uneditable leading columns
	protected transient List ignoreColumns;
	protected transient List noignoreColumns;
	protected transient List startColumns;
	public boolean fixedStructure = false;
	public boolean fixedColumnWidths = false;
	private boolean hasTotalRow = false; // Whether a last "totals" row is added
	private static final long SLEEP_TIME = 100;

	/**
	 * Constructor with initial data insertion and number of no editable colums
	 * 
	 * @param rs the initial data
	 * @param columnasFijas number of "uneditable" columns
	 */
	public XJTableModel(XNode rs, int columnasFijas) {
		// With no data, the lists are still created so that the row and column counts return 0.
		if (rs == null) {
			resetValues();
			resetStructure();
		} else
			loadResultSet(rs);
		// This is set after loading and is only read by isCellEditable.
		this.columnasFijas = columnasFijas;
	}

	/**
	 * Constructor base. Starts with an empty model.
	 */
	public XJTableModel() {
		this(null, 0);
	}// XJTableModel

	/**
	 * Constructor with initial data insertion.
	 * 
	 * @param rs the initial data
	 */
	public XJTableModel(XNode rs) {
		this(rs, 0);
	}// XJTableModel

	/**
	 * Constructor with the initialization of the number of no editable columns
	 * 
	 * @param columnasFijas number of "uneditable" columns
	 */
	public XJTableModel(int columnasFijas) {
		this(null, columnasFijas);
	}// XJTableModel
	/**
	 * The ignore, noignore and start column lists are left untouched.
	 */
	private void resetStructure() {
		clases = new LinkedList();
		etiquetas = new LinkedList(); // Column names
		totalCodes = new LinkedList();
		scales = new LinkedList();
		fixedStructure = false; // OK to add columns again
	}

	private void resetValues() {
		datos = new LinkedList(); // Data
		totalValues = new LinkedList();
		numeratorList = new LinkedList();
		denominatorList = new LinkedList();
	}

	/**
	 * Returns the number of columns.
	 * 
	 * @return the number of columns
	 */
	public int getColumnCount() {
		return etiquetas.size();
	}// getColumnCount()

	/**
	 * Returns the number of rows.
	 * 
	 * @return the number of rows
	 */
	public int getRowCount() {
		return datos.size();
	}// getRowCount()

	/**
	 * Returns the name of a column.
	 * 
	 * @param col column number
	 * @return column name
	 */
	public String getColumnName(int col) {
		return etiquetas.get(col).toString();
	}// getColumnName(int)

	/**
	 * Returns the contents of a cell.
	 * 
	 * @param row row number
	 * @param col column number
	 * @return cell contents
	 */
	public Object getValueAt(int row, int col) {
		return ((List) datos.get(row)).get(col);
	}// getValueAt(int,int)

	/**
	 * Returns the Class corresponding to the type of a specific column.
	 * 
	 * @param c column number
	 * @return column class
	 */
	public Class getColumnClass(int c) {
		return (Class) clases.get(c);
	}// getColumnClass(int)

	/**
	 * Manages the edition of the cells contents
	 * 
	 * @param editable boolean, indicates wheter the cell is editable or not
	 */
	public void setEditableCells(boolean editable) {
		editableCells = editable;
	}// setEditableCells(boolean)

	/**
	 * Returns a bool concerning if a specific cell is editable or not.
	 * 
	 * @param row row number
	 * @param col column number
	 * @return cell contents modifiability
	 */
	public boolean isCellEditable(int row, int col) {
		// The first columnasFijas columns are never editable. The rest are editable only while
		// editableCells is true.
		return this.editableCells && (col >= columnasFijas);
	}// isCellEditable(int,int)

	public void ignoreColumn(String col) {
		if (this.ignoreColumns == null)
			ignoreColumns = new ArrayList();
		ignoreColumns.add(col);
	}

	public void noignoreColumn(String col) {
		if (this.noignoreColumns == null)
			this.noignoreColumns = new ArrayList();
		this.noignoreColumns.add(col);
	}

	public void startColumn(String col) {
		if (this.startColumns == null)
			this.startColumns = new ArrayList();
		this.startColumns.add(col);
	}

	/**
	 * Adds a column to the model.
	 * 
	 * @param colName column name
	 * @param format format to use for this column
	 */
	public void addColumn(String colName, Object format, String total, String numerator, String denominator, Double scale) {
		if (etiquetas == null) {
			this.resetStructure();
			this.resetValues();
		}
		// Columns added here mark the structure as fixed, so loadResultSet keeps them instead of
		// reading names from the first node.
		this.fixedStructure = true;
		etiquetas.add(colName);
		scales.add(scale);
		total = (total == null ? "" : total);
		totalCodes.add(total);

		// Only an "int" total starts a numeric sum and turns on the totals row.
		if (total.equals("int")) {
			totalValues.add(new Long(0));
			hasTotalRow = true;
		} else
			totalValues.add(String.valueOf(""));

		if (format == null)
			clases.add(String.valueOf("x").getClass());
		else
			clases.add(format.getClass());

		// The numerator and denominator lists are filled for every column, with "" when not used,
		// so that all per-column lists stay aligned by index.
		this.numeratorList.add(total.equals("percent") || total.equals("ipercent") ? numerator : "");
		this.denominatorList.add(total.equals("percent") || total.equals("ipercent") ? denominator : "");
	}// addColumn(String, Object)

	public void addColumn(String colName, Object format, String total, String numerator, String denominator) {
		this.addColumn(colName, format, total, numerator, denominator, new Double(1));
	}

	public void addColumn(String colName, Object format, String total, Double scale) {
		this.addColumn(colName, format, total, "", "", scale);
	}

	public void addColumn(String colName, Object format, String total) {
		this.addColumn(colName, format, total, "", "", new Double(1));
	}

	/**
	 * Returns the data of the given column range as comma separated lines.
	 * 
	 * @return the data as CSV text
	 */
	public String getCsvData(int startCol, int endCol) {
		StringBuilder sb = new StringBuilder();
		List row;
		for (int i = 0; i < this.datos.size(); i++) {
			// Rows are separated by newlines with no trailing newline. Cells are joined by commas
			// without quoting.
			sb.append((i == 0 ? "" : "\n"));
			row = (List) this.datos.get(i);
			// endCol is exclusive, and shorter rows stop at their own length.
			for (int j = startCol; j < row.size() && j < endCol; j++) {
				sb.append((j == startCol ? "" : ",") + row.get(j).toString());
			}
		}
		return sb.toString();
	}// getCsvData

	public String getCsvData() {
		return this.getCsvData(0, Integer.MAX_VALUE);
	}// getCsvData

	/**
	 * Adds lines to the table according to the result set received.
	 * 
	 * @param rs result set
	 */
	public void loadResultSet(XNode rs) {
		if (rs == null)
			return;
		// With a fixed structure, neither the columns nor the existing rows and totals are
		// cleared, so repeated loads append to them; only the previous totals row is removed.
		if (this.fixedStructure == false) {
			this.resetStructure();
			this.resetValues();
			if (this.ignoreColumns == null)
				this.ignoreColumns = new ArrayList();
			if (this.noignoreColumns == null)
				this.noignoreColumns = new ArrayList();
			if (this.startColumns == null)
				this.startColumns = new ArrayList();
		} else if (this.hasTotalRow == true && !this.datos.isEmpty())
			this.datos.remove(this.datos.size() - 1); // totals row of the previous load
		int rowCount = 0; // row counter
		XIterator xi = rs.getIterator();
		while (xi.hasNext()) {
			XNode xni = xi.getNode();

			// Column names come only from the first node. Later nodes are read by those names.
			if (rowCount == 0 && this.fixedStructure == false) { // get metadata
				List attrs = xni.getAttributes();
				for (int i = 0; i < attrs.size(); i++)
					if (!StrCI.isIn((String) attrs.get(i), this.ignoreColumns))
						etiquetas.add(attrs.get(i));
				attrs = xni.getElementAtributes();
				for (int i = 0; i < attrs.size(); i++)
					if (!StrCI.isIn((String) attrs.get(i), this.ignoreColumns))
						etiquetas.add(attrs.get(i));
				// las columnas forzadas se agregan al final
				for (int i = 0; i < this.noignoreColumns.size(); i++) {
					if (!StrCI.isIn((String) this.noignoreColumns.get(i), etiquetas))
						etiquetas.add(this.noignoreColumns.get(i));
				}
				// las columnas iniciales se mueven al principio
				if (!this.startColumns.isEmpty())
					for (int i = etiquetas.size() - 1, moved = 0; i >= moved; i--) {
						if (Str.isIn((String) etiquetas.get(i), this.startColumns)) {
							String sav = (String) etiquetas.get(i);
							etiquetas.remove(i);
							etiquetas.add(0, sav);
							moved++;
							i++; // the column before it has shifted onto i
						}
					}
				// Every column starts as String; numeric columns are detected after all rows are
				// loaded.
				for (int i = 0; i < etiquetas.size(); i++) {
					clases.add(String.valueOf("x").getClass());
				}
				for (int i = 0; i < etiquetas.size(); i++) {
					totalCodes.add(""); // no total
					totalValues.add("");
					numeratorList.add("");
					denominatorList.add("");
				}// for i
			}// if rowCount==0
			rowCount++;
			String value, name, total, numerator, denominator;
			Object valueObj;
			List content = new ArrayList();

			for (int i = 0; i < etiquetas.size(); i++) {
				// next columns
				name = (String) this.etiquetas.get(i);
				total = (String) this.totalCodes.get(i);
				// Percent columns are computed from the named numerator and denominator attributes
				// of the same node, not from this column's own attribute.
				if (total.equals("percent") || total.equals("ipercent")) {
					numerator = xni.getAttribute((String) this.numeratorList.get(i));
					denominator = xni.getAttribute((String) this.denominatorList.get(i));
					value = Str.ratio(numerator, denominator, 100, 100, "", total.equals("ipercent"));
				} else {
					// An empty attribute value falls back to the element attribute of the same
					// name.
					value = xni.getAttribute(name); // attribute first
					if (value.equals(""))
						value = xni.getElementAtribute(name);
					// The total is built from the unscaled value, and scaling is applied once to
					// the whole total on the totals row.
					addRowTotal(i, value); // total?
					valueObj = scaleValue(value, i); // autoscale column
					value = (valueObj == null ? null : valueObj.toString()); // convert to string
				}
				content.add(value);
			}
			this.datos.add(content);
		}// main for each node (RS)

		// add totals row (percentages based on totals)
		if (this.hasTotalRow == true) {
			List content = new ArrayList();
			for (int i = 0; i < etiquetas.size(); i++) {
				// next columns
				String total = (String) this.totalCodes.get(i);
				if (!total.equals(""))
					if (total.equals("percent") || total.equals("ipercent")) {
						String value = "";
						try {
							// A percent total uses the totals of its numerator and denominator
							// columns, looked up by name. If a name is not a column, indexOf gives
							// -1, the get throws, and the cell is left empty.
							int index = this.etiquetas.indexOf(this.numeratorList.get(i));
							String numerator;
							numerator = this.totalValues.get(index).toString();
							index = this.etiquetas.indexOf(this.denominatorList.get(i));
							String denominator;
							denominator = this.totalValues.get(index).toString();
							String percent = Str.ratio(numerator, denominator, 100, 100, "", total.equals("ipercent"));
							content.add(percent);
						} catch (RuntimeException t) {
							Log.write("XJTableModel.loadResultSet: Exception while computing totals", t);
							content.add(value);
						}
					} else
						content.add(scaleValue(totalValues.get(i), i)); // apply scale
				else
					content.add("");
			}// for i
			this.datos.add(content);
		}
		// Sort directions are reset on every load, one per column.
		sortOrders = new boolean[etiquetas.size()];
		for (int i = 0; i < sortOrders.length; i++)
			sortOrders[i] = false;
		// Only columns read from metadata are re-typed. Column classes given through addColumn are
		// kept.
		if (this.fixedStructure == false) {
			// Now that we have data, see which columns are numeric
			for (int i = 0; i < etiquetas.size(); i++)
				if (this.mayBeNumeric(i))
					clases.set(i, new Long(0).getClass());
		}
		// Views rebuild their columns, not just their cells.
		fireTableStructureChanged(); // Refresh
	}// loadResultSet

	/**
	 * Null and blank cells do not count against a column. If every cell is blank the column is
	 * treated as numeric. Any cell that is not a String or does not parse as a long makes the
	 * column a String column.
	 */
	private boolean mayBeNumeric(int col) {
		try {
			for (int i = 0; i < this.datos.size(); i++) {
				Object obj = ((List) this.datos.get(i)).get(col);
				if (obj != null) {
					String str = (String) obj;
					if (!str.trim().equals(""))
						Long.parseLong(str); // exception here if can't
				}
			}
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}// mayBeNumeric

	private void addRowTotal(int position, String value) {
		String code = (String) totalCodes.get(position);
		// In an "int" column, blank cells are skipped and anything else is parsed and added. A
		// non-integer value throws NumberFormatException out of loadResultSet. For any other
		// non-empty code, the code itself is stored as the total.
		if (code.equals("int")) {
			if (!value.trim().equals(""))
				totalValues.set(position, ((Long) totalValues.get(position)) + Long.valueOf(value));
		} else if (!code.equals(""))
			totalValues.set(position, code); // "formula"
		else
			totalValues.set(position, "");
	}

	/**
	 * Values stay unchanged when the column has no scale entry (columns read from node metadata
	 * have none) or the scale is exactly 1. For example "250" with scale 0.01 becomes
	 * Math.round(2.5), so "3".
	 */
	private Object scaleValue(Object value, int i) {
		if (this.scales.size() < (i + 1))
			return value;
		Double scale = (Double) this.scales.get(i);
		if (scale.compareTo(1d) == 0)
			return value;

		if (value == null)
			return value;
		if (value instanceof Long)
			return Math.round(((Long) value).longValue() * scale.doubleValue());
		if (value instanceof Integer)
			return Math.round(((Integer) value).intValue() * scale.doubleValue());
		if (value.equals(""))
			return value;
		// A non-empty string that does not parse as a long throws NumberFormatException.
		return String.valueOf(Math.round(Long.valueOf(value.toString()).longValue() * scale.doubleValue()));
	}// scaleValue

	/*
	 * Empties the table
	 */
	public void clearResultSet() {
		this.resetValues();
		this.resetStructure();
		fireTableStructureChanged(); // Refresh
	}

	/**
	 * Sorts the table rows when a column header is clicked.
	 */
	public class ColumnListener extends MouseAdapter {
		protected JTable table; // table to sort

		/**
		 * Constructor
		 * 
		 * @param t Table
		 */
		public ColumnListener(JTable t) {
			table = t;
		}// ColumnListener(JTable)

		/**
		 * Performs sorting based on click column
		 * 
		 * @param e MouseEvent
		 */
		public void mouseClicked(MouseEvent e) {
			TableColumnModel colModel = table.getColumnModel();
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
			if (columnModelIndex < 0)
				return; // no column there
			int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();

			Log.write("Sorting model index " + modelIndex + " : " + XJTableModel.this.getColumnName(modelIndex));
			if (columnModelIndex <= XJTableModel.this.getColumnCount()) {
				// Every column starts as false, so the first click sorts ascending and each later
				// click reverses it.
				XJTableModel.this.sortOrders[modelIndex] = !XJTableModel.this.sortOrders[modelIndex]; // change sort order

				// let's check for last row, if it's a sum , not to move it
				Object savTotals = null;
				if (XJTableModel.this.hasTotalRow == true) {
					// The totals row is taken out before sorting and before the selection flags
					// are added, so it is never flagged and goes back last at the end.
					savTotals = XJTableModel.this.datos.get(XJTableModel.this.datos.size() - 1); // find last row
					XJTableModel.this.datos.remove(XJTableModel.this.datos.size() - 1); // remove
				}

				// next selected row, we'll mark it by adding the selection variable
				int selectedRow = table.getSelectedRow();
				if (selectedRow >= 0) {
					List row;
					for (int i = 0; i < XJTableModel.this.datos.size(); i++) {
						row = (List) XJTableModel.this.datos.get(i);
						// Each row gets one extra trailing Boolean, true only for the selected
						// row. After the sort this finds where the selected row moved, and the
						// flag is then removed again.
						row.add(new Boolean(i == selectedRow));
					}
				}

				Collections.sort(XJTableModel.this.datos, new MyComparator(XJTableModel.this.sortOrders[modelIndex], modelIndex));

				// find the selected row and keep it selected (remove selector column)
				if (selectedRow >= 0) {
					selectedRow = -1;
					List row;
					Boolean selected;
					for (int i = 0; i < XJTableModel.this.datos.size(); i++) {
						row = (List) XJTableModel.this.datos.get(i);
						selected = (Boolean) row.get(row.size() - 1); // last element is the selection flag
						if (selected.booleanValue())
							selectedRow = i;
						row.remove(row.size() - 1); // remove selection flag
					}
					if (selectedRow >= 0) {
						table.setRowSelectionInterval(selectedRow, selectedRow);
					}
				}
				if (XJTableModel.this.hasTotalRow == true)
					XJTableModel.this.datos.add(savTotals); // put the totals row back at the end
				table.repaint();
			}
		}// mouseClicked
	}// ColumnListener

	// Data comparator class. Used only for internal needs
	class MyComparator implements Comparator {
		protected boolean isSortAsc;
		protected int sortCol;

		public MyComparator(boolean sortAsc, int col) {
			isSortAsc = sortAsc;
			sortCol = col;
		}// MyComparator(boolean,int)

		public int compare(Object o1, Object o2) {
			List row1 = (List) o1;
			List row2 = (List) o2;
			if (row1.size() < sortCol || row2.size() < sortCol)
				return 0;
			String s1 = row1.get(sortCol).toString().trim();
			String s2 = row2.get(sortCol).toString().trim();

			// both empty
			if (s1.equals("") && s2.equals(""))
				return 0;

			// now one might be empty
			if (s1.equals("") && !s2.equals(""))
				return -1;
			if (!s1.equals("") && s2.equals(""))
				return 1;

			int result = 0;
			try {
				// Only Integer or Long columns compare by number. Any other column compares text,
				// so "10" sorts before "9".
				if (XJTableModel.this.getColumnClass(sortCol) == Integer.class)
					result = (new Integer(s1)).compareTo(new Integer(s2));
				else if (XJTableModel.this.getColumnClass(sortCol) == Long.class)
					result = (new Long(s1)).compareTo(new Long(s2));
				else
					result = s1.compareTo(s2);
				if (!isSortAsc)
					result = -result;
			} catch (RuntimeException e) {
				Log.write("Can't compare " + s1 + " to " + s2 + ": " + e.toString(),e);
			}
			return result;
		}// compare

		public boolean equals(Object obj) {
			if (obj instanceof MyComparator) {
				MyComparator compObj = (MyComparator) obj;
				// Only the sort direction is compared; the column is ignored.
				return compObj.isSortAsc == isSortAsc;
			}
			return false;
		}// equals
	}// MyComparator

	public static void sleep() {
		TimeCounter.sleep(SLEEP_TIME);
	}
}// XJTableModel
