package in2test.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for files.
 * Better use Path class: Fil.path("dir1/sub1","dir2","filename.txt")
 *
 */
public class Fil {
	
	  /**
	   * Java NIO path implementation for use instead of new File()
	   * @param first first part of the path, e.g. "src/test/resources"
	   * @param more sub directories for path supports dot-notation. Double it for Windows (e.g. "otra\\carpeta")
	   * @return path as String
	   */
	  public static String path(String first, String... more) {
	    // Joins with the platform separator, so path("src","test","a.txt") gives "src/test/a.txt"
	    // on Unix and "src\test\a.txt" on Windows.
	    return Paths.get(first, more).toString();
	  }
	
	/**
	 * Escribe en un fichero un string
	 * @param f
	 * @param content
	 */
	public static void write(File f, String content) {
		FileWriter fos = null;
		try {
			// Uses the platform default charset and overwrites an existing file; use writeUTF8 for
			// accented text.
			fos = new FileWriter(f);
			fos.write(content);
		} catch (IOException e) {
			throw new In2testException("Fil.write","Error escribiendo fichero "+f.getAbsolutePath(), ExceptionWrapper.wrap(e));
		} finally {
			// A failing close throws In2testException, which replaces any exception already thrown
			// from the try block.
			close (fos);
		}
	}
	
	/**
	 * Escribe un fichero partiendo de un string.
	 * Si existe fichero lo sobreescribe.
	 * @param fileName
	 * @param content
	 */
	public static void write(String fileName, String content) {
		File f = new File(fileName);
		write(f, content);
	}
	
	/**
	 * Escribe un fichero de texto partiendo de una lista de Strings.
	 * @param fileName
	 * @param content
	 */
	public static void write(String fileName, List content) {
		StringWriter sw = new StringWriter();
		// Every element, including the last, gets a trailing "\n" through its toString; a null
		// element is written as "null", and an empty list writes an empty file.
		for (int i=0; i<content.size(); i++)
			sw.write(content.get(i)+"\n"); //meter un "\n" si se cambia StringWriter por StringBuilder!
		Fil.write(fileName, sw.toString());		
	}
	
	/**
	 * Devuelve TRUE si existe el fichero.
	 * @param fileName
	 * @return true si existe el fichero
	 */
	public static boolean exists(String fileName) {
		// Existence is tested by opening the file for reading, so a directory or an unreadable
		// file reports false.
		if (fileName==null || "".equals(fileName)) return false;
		FileReader fr=null;
		try {
			File f = new File(fileName);
			fr = new FileReader(f);
			fr.close();
			return true;
		} catch (FileNotFoundException e) {
			Log.warn("file does not exist", e);
			return false;
		} catch (Throwable e) {
			return false; //por si acaso hay algún error raro en el reader
		}
	}
	
	/**
	 * Borra un fichero.
	 * Si el fichero no existe no da error pero avisa por log.
	 * @param fileName
	 */
	public static void delete(String fileName) {
		File f = new File(fileName);
		// A missing or locked file is only logged at trace level; nothing is thrown.
		boolean ret = f.delete();
		if (!ret) Log.write("Unsuccessful delete");
	}
	
	/**
	 * Copia un fichero, si existe el destino lo sobreescribe.
	 * @param source
	 * @param dest
	 */
	public static void copy(String source, String dest) {
		try {
			copyFileUsingStream(new File(source), new File(dest));
		} catch (IOException e) {
			throw new In2testException("Fil.copy", e);
		}
	}
	
	/**
	 * The destination is truncated and overwritten, and both streams are closed even when the copy
	 * fails.
	 */
	private static void copyFileUsingStream(File source, File dest) throws IOException {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = is.read(buffer)) > 0) {
	            os.write(buffer, 0, length);
	        }
	    } finally {
	        if (is != null) is.close();
	        if (os != null) os.close();
	    }
	}
	
	/**
	 * Lee de un fichero y devuelve el string leído (null si no existe el fichero y no se lanza excepción)
	 * @param f
	 * @param throwFileNotFound
	 * @return string
	 */
	public static String read(File f, boolean throwFileNotFound) {
		FileReader fr=null;
		try {
			// Reads char by char in the platform default charset; the close in finally repeats the
			// explicit close harmlessly.
			fr = new FileReader(f);
			StringWriter sw = new StringWriter();
			int c;
		
			while ((c = fr.read()) != -1) sw.write(c);
			fr.close();
			return sw.toString();
		} catch (FileNotFoundException e) {
			// Only a missing file honours the flag; any other IOException always throws.
			if (throwFileNotFound)
				throw new In2testException("Fil.read","Error leyendo fichero "+f.getName(), ExceptionWrapper.wrap(e));
			else 
				return null;
		} catch (IOException e) {
			throw new In2testException("Fil.read","Error leyendo fichero "+f.getName(), ExceptionWrapper.wrap(e));
		} finally {
			close(fr);
		}
	}
	
	
	/**
	 * Lee de un fichero y devuelve el string leído (null si no existe el fichero y no se lanza excepción)
	 * @param fileName
	 * @param throwFileNotFound if true throws exception when file does not exist
	 * @return string
	 */
	public static String read(String fileName, boolean throwFileNotFound) {
		File f = new File(fileName);
		return read(f, throwFileNotFound);
	}
	
	/**
	 * Lee de un fichero y devuelve el string leído (falla si no existe el fichero)
	 * @param fileName
	 * @return
	 */
	public static String read(String fileName) {
		return read(fileName,true);
	}
	
	/**
	 * Escribe en UTF8 (para usar cuando hay eñes/acentos)
	 * @param fileName
	 * @param content
	 */
	public static void writeUTF8(String fileName,String content){
		FileOutputStream fos=null;   
        Writer out = null;   
        try {   
            fos = new FileOutputStream(fileName);   
            // "UTF8" is the Java alias for UTF-8; no byte order mark is written.
            out = new OutputStreamWriter(fos, "UTF8");   
            out.write(content);   
            out.close();
        } catch (FileNotFoundException e) {
			throw new In2testException("Fil.write","Error escribiendo fichero "+fileName, ExceptionWrapper.wrap(e));
		} catch (IOException e) {
			throw new In2testException("Fil.write","Error escribiendo fichero "+fileName, ExceptionWrapper.wrap(e));
		} finally {
			// Closing the writer also closes fos, so the second close has no effect.
			close(out);
			close(fos);
		}   
	}
	
	/**
	 * Lee fichero utf8
	 * @param fileName
	 * @param throwFileNotFound if true throws exception when file does not exist
	 * @return string read (null si fichero no existe)
	 */
	public static String readUTF8(String fileName, boolean throwFileNotFound){
        StringBuilder buffer = new StringBuilder();
        FileInputStream fis=null;   
        InputStreamReader isr=null;
        Reader in = null;
		try {   
            fis = new FileInputStream(fileName);   
            isr = new InputStreamReader(fis, "UTF8"); 
            in = new BufferedReader(isr);
            int ch;   
            // BufferedReader keeps the per-char reads from hitting the stream each time.
            while ((ch = in.read()) > -1) {   
                buffer.append((char)ch);   
            }   
            in.close();
            return buffer.toString();
		} catch (FileNotFoundException e) {
			if (throwFileNotFound)
				throw new In2testException("Fil.read","Error leyendo fichero "+fileName, ExceptionWrapper.wrap(e));
			else 
				return null;
		} catch (IOException e) {
			throw new In2testException("Fil.read","Error leyendo fichero "+fileName, ExceptionWrapper.wrap(e));
		} finally {
			close(in);
			close(isr);
			close(fis);
		}
	}
	
	/**
	 * Lee un fichero en una lista de lineas (FileNotFound produce exception).
	 * @param fileName
	 * @return lista de strings (lineas del fichero)
	 */
	public static List readLines(String fileName) {
		List lst = new ArrayList();
		FileInputStream fstream=null;
		DataInputStream in=null;
		BufferedReader br=null;
		
		try {
			fstream = new FileInputStream(fileName);
			
	        // Get the object of DataInputStream
	        in = new DataInputStream(fstream);
	        // Decodes with the platform default charset. readLine strips LF, CR or CRLF, so the
	        // original line endings are lost.
	        br = new BufferedReader(new InputStreamReader(in));
	        String strLine;
	        //Read File Line By Line
	        while ((strLine = br.readLine()) != null)   {
	          lst.add(strLine);
	        }
	        //Close the input stream
	        in.close();
	    } catch (Exception e){//Catch exception if any
	    	// Any failure, including a missing file, is wrapped and rethrown.
	    	throw new In2testException("Fil.readLines", "read exception", e);
	    } finally {
			close(br);
			close(in);
			close(fstream);
	    }
		return lst;
	}
	
	/**
	 * Compara el contenido de 2 ficheros, sin tener en cuenta los tipos de fin de línea
	 * @param f1
	 * @param f2
	 * @param throwFileNotFound if true throws exception when file does not exist
	 * @return true si son iguales,false si difieren en algo
	 */
	public static boolean filesAreEqual(String f1, String f2, boolean throwFileNotFound) {
		String s1 = read(f1, throwFileNotFound);
		String s2 = read(f2, throwFileNotFound);
		// With throwFileNotFound false a missing file counts as empty, so two missing files
		// compare equal.
		if (s1==null) s1="";
		if (s2==null) s2="";
		// Line endings are normalised on both sides so files that differ only in end-of-line type
		// compare equal.
		s1 = Str.replaceNewLinesByCr(s1);
		s2 = Str.replaceNewLinesByCr(s2);
		if (s1.equals(s2))
			return true;
		else
			return false;
	}
	
	/**
	 * Compara el contenido de 2 ficheros. Si no existe alguno de los ficheros lanza excepción.
	 * @param f1
	 * @param f2
	 * @return true si son iguales,false si difieren en algo
	 */
	public static boolean filesAreEqual(String f1, String f2) {
		return filesAreEqual(f1, f2, true);
		
	}
	
	/**
	 * The close helpers ignore null and turn a failing close into In2testException.
	 */
	private static void close(Writer f) {
		try {
			if (f!=null) f.close();
		} catch (IOException e) {
			throw new In2testException("Fil","Error closing FileWriter",ExceptionWrapper.wrap(e));
		}
	}
	private static void close(Reader f) {
		try {
			if (f!=null) f.close();
		} catch (IOException e) {
			throw new In2testException("Fil","Error closing FileReader",ExceptionWrapper.wrap(e));
		}
	}
	private static void close(OutputStream f) {
		try {
			if (f!=null) f.close();
		} catch (IOException e) {
			throw new In2testException("Fil","Error closing FileOutputStream",ExceptionWrapper.wrap(e));
		}
	}
	private static void close(InputStream f) {
		try {
			if (f!=null) f.close();
		} catch (IOException e) {
			throw new In2testException("Fil","Error closing FileInputStream",ExceptionWrapper.wrap(e));
		}
	}
}
