package in2test.util.ui;

import in2test.util.In2testException;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class UIGroupSplit extends JPanel {
  
  public JSplitPane splitPane = null;

  /**
   * Una separación de 2 componentes para mostrar 2 grupos separados por un Splitter
   * @param label título
   * @param comp1 componente 1 (normalmente un UIGroup)
   * @param comp2 componente 2 (normalmente un UIGroup)
   * @param horizontalBox true para layout horizontal
   * @param container container al que añadir el UIgroup
   */
  public UIGroupSplit(String label, Container comp1, Container comp2, boolean horizontalBox, Container container) {
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    if (comp1 instanceof UIInput) {
      UIInput ui1 = (UIInput) comp1;
      if (ui1.getComponents().length > 1) throw new In2testException("UIGroupSplit.new", "UIInput 1 should have all inner compoments enclosed in a box");
      comp1 = ui1.getComponents()[0];
    }
    if (comp2 instanceof UIInput) {
      UIInput ui2 = (UIInput) comp2;
      if (ui2.getComponents().length > 1) throw new In2testException("UIGroupSplit.new", "UIInput 2 should have all inner compoments enclosed in a box");
      comp2 = ui2.getComponents()[0];
    }
    if (horizontalBox) splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, comp1, comp2);
    else splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, comp1, comp2);
    splitPane.setOneTouchExpandable(true);
    splitPane.setResizeWeight(0.0);
    comp1.setMinimumSize(new Dimension(60, 60));
    comp2.setMinimumSize(new Dimension(60, 60));
    //borde con título
    if (!label.equals("")) setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(label), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    add(splitPane);
    if (container != null) container.add(this);
  }
  
}
