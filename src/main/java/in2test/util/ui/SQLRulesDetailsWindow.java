package in2test.util.ui;

import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Ventana independiente con los detalles de cobertura de las reglas de una query:
 * una fila por regla con todos sus datos y resultados, y el xml completo de la regla seleccionada.
 */
public class SQLRulesDetailsWindow extends JPanel implements ListSelectionListener {

  protected JFrame mainFrame = null;

  public XJTable inRulesTable = new XJTable(700, 250);
  public UIInput inRule = new UIInput("Selected rule", new JTextArea(12, 100), -1, "", 0, null);
  public UIGroupSplit rulesSplit = new UIGroupSplit("", inRulesTable.panel, inRule, false, this);

  private transient XNode rulesRoot;

  /**
   * @param rulesRoot nodo con las reglas (o mutantes) de la query, puede ser null si no se han generado
   * @param title titulo de la ventana
   */
  public SQLRulesDetailsWindow(XNode rulesRoot, String title) {
    JFrame.setDefaultLookAndFeelDecorated(true);
    mainFrame = new JFrame();
    mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setAlignmentX(Component.LEFT_ALIGNMENT);

    this.rulesRoot = rulesRoot;
    inRulesTable.loadResultSet(rulesRoot);
    inRulesTable.setAutoFitColumns(false);
    inRulesTable.selfAdjustColumns();
    inRulesTable.getSelectionModel().addListSelectionListener(this);

    mainFrame.setTitle(title);
    mainFrame.setContentPane(this);
    mainFrame.pack();
    mainFrame.setVisible(true);
  }

  /** Muestra el xml de la regla seleccionada, localizada por su id (las filas se pueden reordenar) */
  public void valueChanged(ListSelectionEvent event) {
    int row = inRulesTable.getSelectedRow();
    if (row < 0 || rulesRoot == null) return;
    String id = inRulesTable.getStringAt(row, "id");
    XIterator xi = rulesRoot.getIterator();
    while (xi.hasNext()) {
      // The id is an attribute or a child element, as the table reads it.
      XNode rule = xi.getNode();
      if (rule.getAttribute("id").equals(id) || rule.getElementAtribute("id").equals(id)) {
        inRule.setText(rule.outerXmlFormatted());
        return;
      }
    }
  }

}
