package in2test.util.ui;

import javax.swing.SwingUtilities;

/**
 * Tarea larga fuera del thread de Swing: start ejecuta construct en un nuevo thread, guarda su
 * resultado (getValue) y despues ejecuta finished en el thread de Swing.
 */
public abstract class SwingWorker {

  private Object value = null;

  /** Trabajo a realizar en el thread, devuelve el valor del resultado */
  public abstract Object construct();

  /** Se ejecuta en el thread de Swing al terminar construct */
  public void finished() {
  }

  protected synchronized Object getValue() {
    return value;
  }

  private synchronized void setValue(Object value) {
    this.value = value;
  }

  public void start() {
    Thread thread = new Thread() {
      public void run() {
        try {
          setValue(construct());
        } finally {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              finished();
            }
          });
        }
      }
    };
    thread.start();
  }

}
