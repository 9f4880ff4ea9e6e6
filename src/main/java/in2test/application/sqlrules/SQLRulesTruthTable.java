/*
 * Opens its own window with an editable SQL box above a result table. It fills the table with the
 * truth table of the query's conditions, which SQLConditionsHierarchy computes using a database
 * connection taken from the connection panel. The table is generated once during construction and
 * again each time the Truth Table button is pressed.
 */
package in2test.application.sqlrules;

import in2test.sql.query.SQLConditionsHierarchy;
import in2test.util.sql.Data;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.UIButton;
import in2test.util.ui.UIGroupSplit;
import in2test.util.ui.UIInput;
import in2test.util.ui.XJTable;
import in2test.util.xml.XNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class SQLRulesTruthTable extends JPanel implements ActionListener {

	protected JFrame mainFrame = null;

	public UIInput inSql = new UIInput("SQL of the rule", new JTextArea(10,100), -1, "", 0, null); 
	public XJTable inRulesTable = new XJTable(250, 500);
	public UIGroupSplit rulesSplit = new UIGroupSplit("", inSql, inRulesTable.panel, false, this);
	public UIButton btnTruthTable = new UIButton("Truth Table", this, this);
	
	private transient SQLToolsTemplate.ConnectionPanel cp;
	

	public SQLRulesTruthTable(String sql, SQLToolsTemplate.ConnectionPanel cp) {
		super();
		JFrame.setDefaultLookAndFeelDecorated(true);
		
		mainFrame = new JFrame();
		mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(JPanel.LEFT_ALIGNMENT);
		 
		mainFrame.setTitle("Truth Table for query conditions");
		
		mainFrame.setContentPane(this);
		mainFrame.pack();
		mainFrame.setVisible(true);
		mainFrame.show();
		
		inSql.setText(sql);
		// cp must be assigned before generateTruthTable runs, because that method takes its
		// connection from it.
		this.cp=cp;
		generateTruthTable();
	}

	
	public void actionPerformed(ActionEvent e) {
		if (btnTruthTable.pushed(e)) generateTruthTable(); 
	}
	
	
	/**
	 * The connection is closed in the finally block even when building the hierarchy throws. The
	 * exception then propagates, and the table keeps its previous content.
	 */
	private void generateTruthTable() {
		Data db = cp.getData();
		String sql = inSql.getText(); 
		XNode table;
		try {
			SQLConditionsHierarchy hierarchy = new SQLConditionsHierarchy(sql,db);
			table = hierarchy.getConditionTruthTable();
		} finally {
			db.close();
		}
		inRulesTable.loadResultSet(table);
		inRulesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	}

}
