package fenrero.util;

import in2test.application.common.In2testConfigBase;
import in2test.util.Chars;
import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.WebUtil;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Ensamblado metodologicamente para conjuntos de pruebas.
 *  
 *
 */
public class JUnitTestCase extends TestCase {

  /**
   * Only the static initializer reads this, and that runs once when the class loads. A later
   * setProductionEnvironment call does not reconfigure the application.
   */
  private static boolean configureApplicationInProduction = false;

  // -------------------------------
  //  JUnit Variables
  // -------------------------------
  
  
  public static String TEST_PATH_ROOT = In2testConfigBase.IN2TEST_PROJECT_ROOT + "dat\\";
  public static String TEST_PATH_INPUT = In2testConfigBase.TEST_PATH_INPUT;
  public static String TEST_PATH_OUTPUT = In2testConfigBase.TEST_PATH_OUTPUT;
  public static String TEST_PATH_BENCHMARK = In2testConfigBase.TEST_PATH_BENCHMARK;
  public static String TEST_PATH_TMP = In2testConfigBase.TEST_PATH_TMP;

  /**
   * On the .NET platform the core data sits in a sibling CORE.Java folder. Otherwise it sits under
   * the project root.
   */
  public static String TEST_PATH_ROOT_CORE_INPUT  = In2testConfigBase.IN2TEST_PROJECT_ROOT + (In2testConfigBase.isNetNative() ? "..\\CORE.Java\\" : "") + "dat\\";
  public static String TEST_PATH_INPUT_CORE       = TEST_PATH_ROOT_CORE_INPUT + "inp\\";
  public static String TEST_PATH_BENCHMARK_CORE   = TEST_PATH_ROOT_CORE_INPUT + "bmk\\";
  public static String TEST_PATH_SQLSUITE         = TEST_PATH_INPUT_CORE;
  public static String TEST_PATH_SQLSUITE_SCHEMA  = TEST_PATH_ROOT_CORE_INPUT + "inp\\";
  
  public static final String TEST_PATH_INPUT_DBACCESS = TEST_PATH_ROOT_CORE_INPUT+"inpdb\\";

  public static boolean fastRegression = false;

  
  /**
   * Static, so it is shared by every test in the JVM. Failures build up across tests until
   * delayedAssertReset clears them.
   */
  protected static String delayedAssertMessage;

  /**
   * Configura la aplicación de pruebas e inicializa el buffer de Delayed Assert.
   */

  static {
    // Runs once per class load, before any test method.
    In2testConfigBase.configure("fenrero", "Pruebas de In2Test", configureApplicationInProduction, 0, 0);

    // Informa de versión de la librería fenrero
    System.err.println("Build "+In2testConfigBase.getBuildVersion());

    // Inicializa Delayed Assert
    delayedAssertMessage = "";
  }
  
  
  
  /**
   * Se invoca al comienzo de cada Test, sirve para inicializar.
   */

  @Override
  public void setUp() {
    // Every test starts with stack-trace printing turned off.
    In2testException.setPrintStackTrace(false);
  }

  
  
  /**
   * Se invoca al final de cada test y sirve para tareas de destrucción de 
   * los objetos asignados en setUp().
   */

  @Override
  public void tearDown() {}

  
 
  /**
   * Configura el entorno como producción o pruebas(por defecto).
   * @param production TRUE=producción, FALSE=Pruebas (por defecto FALSE).
   */
  
  public void setProductionEnvironment(boolean production) {
    configureApplicationInProduction = production;
  }
  


  public void testEmpty() {
    // Emtpy
  }
  

  // ----------------------------------------------------------------------------------
  //  public class JUnitTestCase
  // ----------------------------------------------------------------------------------
  

  /**
   * Asegura el formato de la versión de la librería.
   * - Debe tener 4 componentes separados por puntos.
   * - Los dos primeros deben ser >=0; los dos últimos >=1 (>=0 en el host de compilación).
   * 
   * @param version String con la versión de la librería.
   */
  public void assertVersion(String version) {
    // Coge nombre del Host.
    String hostName = WebUtil.getLocalHostName().toLowerCase();
    // The last two components must be at least 1, except on the host checked below, where 0 is
    // allowed.
    int minBuildVersion = 1;
    
    // En el host de compilación se admite versión build cero.
    if (hostName.equals("buildhost.example")) minBuildVersion = 0;
    
    String []v = version.split("\\.");
    assertEquals("El numero de version debe tener 4 componentes", 4, v.length);
    assertTrue("El componente 1 de version debe ser positivo", Integer.parseInt(v[0]) >= 0);
    assertTrue("El componente 2 de version debe ser positivo", Integer.parseInt(v[1]) >= 0);
    assertTrue("El componente 3 de version debe ser positivo", Integer.parseInt(v[2]) >= minBuildVersion);
    assertTrue("El componente 4 de version debe ser positivo", Integer.parseInt(v[3]) >= minBuildVersion);    
  }

  
  /**
   * Asegura que actual contiene alguno de los valores esperados.
   * 
   * @param expected Valores esperados.
   * @param actual Valor actual.
   * @param ignoreCase Si se ignoran mayúsculas y minúsculas.
   */
  public static void assertContains(String[] expected, String actual, boolean ignoreCase) {
    
    // A null actual passes only when the expected array itself is null.
    if (actual == null) {
      assertNull("El valor actual es nulo pero el esperado no", expected); 
      return;
    }

    // An empty actual passes only when one of the expected values is empty too.
    if (actual.equals("")) {
      assertTrue("El valor actual es vacio pero el esperado no", Arrays.asList(expected).contains(""));
      return;
    }
      
    // Si IgnoreCase, normaliza las MAYUSC
    // NOTA: Lo hace AQUI para hacer lo anterior y crear lista de valores Esperados para el assertEquals
    if (ignoreCase) {
      // The caller's expected array is lowercased in place, so it stays lowercased after this call
      // returns.
      if (actual   != null) actual = actual.toLowerCase();
      for (int i=0; i<expected.length; i++) {
        if (expected[i] != null) expected[i] = expected[i].toLowerCase();
      }
    }
      
    // Recorre la lista esperada, valida si está en el actual.
    for (int j=0; j<expected.length; j++) {
      // Null entries are skipped. The first expected value found inside actual ends the check with
      // a pass.
      if (expected[j] != null) 
        if (actual.contains(expected[j])) return;
    }
    
    // String con todos los valores de la lista esperada.
    String allExpected = "";
    // No value matched if we get here. A single value is shown as is, and several are listed with
    // their index, so the failure shows expected against actual.
    if (expected.length == 1) allExpected = expected[0];
    else {
      allExpected = "Expected values:";
      for (int k=0; k<expected.length; k++) allExpected += ("\nExpected["+k+"]: "+(expected[k]==null?"null":expected[k]));
    }

    // Genera Error señalando todos los valores esperados que no están contenidos en actual. 
    assertEquals("String esperado no contenido en actual", allExpected, actual); 

    
  }

  
  /**
   * 
   * @param expected Valores esperados.
   * @param actual Valor actual.
   */
  public static void assertContains(String[] expected, String actual) {
    JUnitTestCase.assertContains(expected, actual, false);
  }

  
  /**
   * 
   * @param expected Valor esperado.
   * @param actual Valor actual.
   * @param ignoreCase Si se ignoran mayúsculas y minúsculas.
   */
  public static void assertContains(String expected, String actual, boolean ignoreCase) {
    // ignoreCase lowercases only this one-element array, never the caller's string.
    String [] expectedValues = {expected};
    JUnitTestCase.assertContains(expectedValues, actual, ignoreCase);
  }

  
  /**
   * 
   * @param expected Valor esperado.
   * @param actual Valor actual.
   */
  public static void assertContains(String expected, String actual) {
    JUnitTestCase.assertContains(expected, actual, false);
  }
  

  /**
   * Asegura que el contenido de ambos ficheros es igual.
   * 
   * @param expectedFile Fichero esperado.
   * @param actualFile Fichero actual.
   * @param ignoreCase Si se ignoran mayúsculas y minúsculas.
   */
  public void assertEqualFiles(String expectedFile, String actualFile, boolean ignoreCase) {

    String expected = Fil.read(expectedFile);
    String actual   = Fil.read(actualFile);

    // Sustituye lo que no se ve, para que no destruyan tests.
    expected = Chars.replaceControlCharsNewLineToEscape(expected);
    actual   = Chars.replaceControlCharsNewLineToEscape(actual);

    // Si IgnoreCase asegura que todo está en minusculas.
    if (ignoreCase) {
      if (expected != null) expected = expected.toLowerCase();
      if (actual   != null) actual   = actual.toLowerCase();
    }

    assertEquals("Los ficheros son diferentes", expected, actual);
    
  }

  

  /**
   * Añade una nueva condición de error al buffer de metodos
   * delayedAssert*().
   * El mensaje de error es el parametro 'msg'.
   * 
   * Nota: No falla. Este falla se produce cuando se ejecuta 
   *       delayedAseertAssert().
   * 
   * @param msg Mensaje que se mostrará si se ejecuta
   *            delayedAseertAssert().
   */
  public void delayedAssertFail(String msg) {

    // Each message goes on its own line. The buffer starts empty, so the text begins with a
    // newline.
    delayedAssertMessage = (delayedAssertMessage+"\n"+msg);
    
  }
  


  /**
   * Compara un fichero con un benchmark - Se puede usar ignoreCase.
   * 
   * NOTA: No falla. Si algún fichero no existe o no son idénticos, llama a delayedAssertFail() que
   * añade la condición de error al buffer.
   * Para provacar el fallo final se debe usar luego delayedAssertAssert().
   * 
   * @param expectedFile Fichero esperado.
   * @param actualFile Fichero actual (Para compararlo con expectedFile).
   */
  public void delayedAssertEqualFiles(String expectedFile, String actualFile, boolean ignoreCase) {

    String expected = Fil.read(expectedFile, false);
    String actual   = Fil.read(actualFile, false);

    // Sustituye lo que no se ve, para que no destruyan tests.
    expected = Chars.replaceControlCharsNewLineToEscape(expected);
    actual   = Chars.replaceControlCharsNewLineToEscape(actual);

    // Si IgnoreCase asegura que todo está en minusculas.
    if (ignoreCase) {
      if (expected != null) expected = expected.toLowerCase();
      if (actual   != null) actual   = actual.toLowerCase();
    }
    // A null read result is reported as a missing file, and the contents are not compared.
    if (expected == null)
      delayedAssertFail("Expected file does not exists:\n  "+expectedFile);    
    else if (actual == null)
      delayedAssertFail("Actual file does not exists:\n  "+actualFile);
    else if (!expected.equals(actual))
      delayedAssertFail("Los ficheros son diferentes:\n  "+expectedFile+"\n  "+actualFile);
    
  }

  
  
  /**
   * Elimina todas las condiciones de error del buffer de 
   * los métodos delayedAssert*(...).
   * 
   *  Nota: que invoque a los metodos delayedAssert*(...) no significa que
   *        se generen las condiciones de error. Esto sucede al ejecutar
   *        delayedAssertAssert().
   */
  public void delayedAssertReset(){

    delayedAssertMessage = "";

  }
  


  /**
   * Genera un error con todas las condiciones falladas desde
   * el último delayedAssertReset().
   * 
   * Nota: Se debe usar este metodo además de delayedAssert*().
   * 
   */
  public void delayedAssertAssert(){

    // Fails once with every buffered message. The buffer is not cleared, so a later call fails
    // again until delayedAssertReset runs.
    if (!delayedAssertMessage.equals(""))
      fail("Delayed Assert Failure: " + delayedAssertMessage);
    
  }
  
  /**
   * Renombra el Package case-sensitive en función de la plataforma.
   *
   */
  public String renamePackageCase(String originalPackage) {
    // NETNATIVE: Rutas en mayusculas.
    if (In2testConfigBase.isNetNative()) {
      String destPackage = originalPackage;
      // The more specific prefix must go first. If "In2test.Util." ran first, "In2test.Util.Sql.X"
      // would become "in2test.util.Sql.X" and this line would no longer match it.
      destPackage = destPackage.replace("In2test.Util.Sql.",            "in2test.util.sql.");
      destPackage = destPackage.replace("In2test.Util.",                "in2test.util.");
      destPackage = destPackage.replace("Fenrero.Util.",           "fenrero.util.");
      return destPackage;
    }
    // JAVA: Rutas en minusculas.
    else return originalPackage;
  }
  
}
