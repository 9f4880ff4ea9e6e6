/*
 * Shows one radio button per label, grouped in one ButtonGroup so selecting one deselects the
 * others, with the first preselected, and adds itself to the given container. Buttons are found by
 * exact label text, so with duplicate labels isSelected answers for the first match only.
 */
package in2test.util.ui;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class UISelectButtons extends JPanel {
  
  ButtonGroup group = null;
  ArrayList rbArray = new ArrayList();

  public UISelectButtons(String[] compArray, Container container) {
    group = new ButtonGroup();
    //añadir componentes
    for (int i = 0; i < compArray.length; i++) {
      JRadioButton rb = new JRadioButton(compArray[i]);
      if (i == 0) rb.setSelected(true);
      group.add(rb);
      rbArray.add(rb);
      this.add(rb);
    }
    // The container must be non-null here.
    container.add(this);
  }
  
  public boolean isSelected(String text) {
    for (int i = 0; i < rbArray.size(); i++) {
      JRadioButton rb = (JRadioButton) rbArray.get(i);
      // Stops at the first label match; an unknown label gives false.
      if (rb.getText().equals(text)) return rb.isSelected();
    }
    return false;
  }
  
  public void setSelected(String text) {
    for (int i = 0; i < rbArray.size(); i++) {
      JRadioButton rb = (JRadioButton) rbArray.get(i);
      rb.setSelected(rb.getText().equals(text));
    }
  }
  
}
