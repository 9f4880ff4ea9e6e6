/*
 * Loading the same two-row result set twice appends its rows, which gives four data rows and one
 * totals row that stays last. The totals row sums the n column as 2 + 3 + 2 + 3 = 10.
 */
package in2test.util.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import in2test.util.xml.XNode;

public class TestXJTableModel {

	@Test
	public void testRepeatedLoadKeepsOneTotalsRowLast() {
		XJTableModel m = new XJTableModel();
		m.addColumn("id", null, "TOTAL");
		m.addColumn("n", Integer.valueOf(0), "int");
		XNode rs = XNode.newDocument("<rs><r id='1' n='2'/><r id='2' n='3'/></rs>");
		m.loadResultSet(rs);
		m.loadResultSet(rs);
		assertEquals(5, m.getRowCount());
		assertEquals("1", m.getValueAt(2, 0));
		assertEquals("TOTAL", m.getValueAt(4, 0));
		assertEquals("10", m.getValueAt(4, 1).toString());
	}
}
