package in2test.util.ui;

import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.xml.XDocument;
import in2test.util.xml.XNode;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Utilidades para manejo de ficheros (diálogos de entrada salida y operaciones con ficheros)
 * Se usa JFileChooser.
 */
public class UIFil {
  
  /** Cache del FileChooser. El primer diálogo que se abra exigirá instanciarlo; los demás lo reutilizan */
  private static JFileChooser fc = null;
  
  /**
   * Prepara un fileChooser por primera vez y luego lo reuse
   * @return el fileChooser
   */
  private static JFileChooser newJFileChooser() {
    if (fc == null) fc = new JFileChooser();
    return fc;
  }
  
  /**
   * Escribir el contenido una cadena en un fichero. Presenta un diálogo para escribir el fichero
   * @param content contenido del fichero
   * @param parent dentro de que container se posiciona el diálogo
   */
  public static void write(String content, Component parent) {
    JFileChooser fc = newJFileChooser();
    int returnVal = fc.showSaveDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      Fil.write(file.getAbsolutePath(), content);
      Log.write("Saving: " + file.getAbsolutePath());
    } else {
      Log.write("Save command cancelled by user.");
    }
  }
  
  /**
   * Escribir un XNode en un fichero en formato XML. Presenta un diálogo para escribir el fichero
   * @param content contenido del fichero
   * @param parent dentro de que container se posiciona el diálogo
   */
  public static void write(XNode content, Component parent) {
    if (content == null) throw new In2testException("UIFil.write", "Content is null");
    JFileChooser fc = newJFileChooser();
    int returnVal = fc.showSaveDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      Fil.writeUTF8(file.getAbsolutePath(), content.toXmlDocument());
      Log.write("Saving: " + file.getAbsolutePath());
    } else {
      Log.write("Save command cancelled by user.");
    }
  }

  /**
   * Leer el contenido de un fichero. Presenta un diálogo para elegir el fichero
   * @param parent dentro de que container se posiciona el diálogo
   * @return contenido del fichero
   */
  public static String read(Component parent) {
    JFileChooser fc = newJFileChooser();
    int returnVal = fc.showOpenDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      Log.write("reading: " + file.getAbsolutePath());
      return Fil.read(file, true);
    } else {
      Log.write("Read command cancelled by user.");
    }
    return null;
  }
  
  /**
   * Leer el contenido de un fichero XML. Presenta un diálogo para elegir el fichero
   * @param parent dentro de que container se posiciona el diálogo
   * @return contenido del fichero en un objeto XML
   */
  public static XNode readXNode(Component parent) {
    JFileChooser fc = newJFileChooser();
    int returnVal = fc.showOpenDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      Log.write("reading: " + file.getAbsolutePath());
      XDocument doc = new XDocument();
      doc.loadXml(Fil.read(file.getAbsolutePath()));
      return doc.firstChild();
    } else {
      Log.write("Read command cancelled by user.");
    }
    return null;
  }

}
