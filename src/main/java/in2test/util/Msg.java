package in2test.util;

/**
 * Clase para obtener mensajes genéricos en el idioma adecuado.
 * Por defecto obtiene el idioma del usuario, y si no es inglés o español lo pasa a inglés.
 * Con el método Msg.setLanguage se puede cambiar el idioma actual si se desea
 *
 */
public class Msg {
	public static final String DEFAULT_APPLICATION_LANGUAGE = "en";
	
	/**
	 * Devuelve código idioma ("en" o "es") que está utilizándose para los textos.
	 * Se obtiene el idioma por defecto, de forma que se pone en español por defecto si es país
	 * hispanohablante. En otro caso será inglés.
	 * @return idioma
	 */
	public static String getLanguage() {
		// Any language other than "en" or "es" falls back to the application default "en".
		String lang = Wrap.getDefaultLanguage();
		
		if (!lang.equals("en") && !lang.equals("es"))
			return DEFAULT_APPLICATION_LANGUAGE;
		else
			return lang;
	}
	
	private static String getCountry(String lang) {
		// Pairs each supported language with a country: es with ES, en with US, anything else with
		// "".
		if (lang.equals("es"))
			return "ES";
		else if (lang.equals("en"))
			return "US";
		else
			return "";
	}
	
	/**
	 * Fija idioma por defecto para mensajes, para que devuelva idioma específico en vez de obtener el del usuario,
	 * si el idioma no es es o en se pone el lenguaje de la aplicación
	 * @param lang idioma a usar en aplicación
	 */
	public static void setLanguage(String lang) {
		String targetLang = lang;
		// Anything other than "es", including null, is stored as "en".
		if (!"es".equals(lang))
			targetLang = "en";
		setLanguage(targetLang,getCountry(targetLang));
	}
	
	private static void setLanguage(String language,String country) {
    Wrap.setDefaultLanguage(language,country);
	}
	
	/**
	 * Devuelve mensaje dado en inglés y español
	 * @return Mensaje en idioma correspondiente
	 */
	public static String get(String en,String es) {
		String lang = getLanguage();
		if (lang.equals("en")) return en;
		else if (lang.equals("es")) return es;
		else throw new In2testException("Msg.get","Language code not allowed: "+lang);
	}
	
	/**
	 * Variante que permite un parámetro donde hay ponen los valores {0} del mensaje antes y después
	 * de la traducción
	 * @param en
	 * @param es
	 * @param arg0
	 * @return
	 */
	public static String get(String en,String es, String arg0) {
		String rMsg = Msg.get(en,es);
		// The placeholder is filled after the language is chosen, so both texts must use the same
		// "{0}".
		rMsg = Str.replace(rMsg, "{0}", arg0);
			
		return rMsg;
	}
	
	/**
	 * Variante que permite dos parámetros donde hay ponen los valores {0} y {1} del mensaje antes y después
	 * de la traducción
	 * @param en
	 * @param es
	 * @param arg0
	 * @param arg1
	 * @return
	 */
	public static String get(String en,String es, String arg0, String arg1) {
		String rMsg = Msg.get(en,es);
		rMsg = Str.replace(rMsg, "{0}", arg0);
		rMsg = Str.replace(rMsg, "{1}", arg1);
			
		return rMsg;
	}
	
	/**
	 * Variante que permite tres parámetros donde hay ponen los valores {0}, {1} y {2} del mensaje antes y después
	 * de la traducción
	 * @param en
	 * @param es
	 * @param arg0
	 * @param arg1
	 * @param arg2
	 * @return
	 */
	public static String get(String en,String es, String arg0, String arg1, String arg2) {
		String rMsg = Msg.get(en,es);
		rMsg = Str.replace(rMsg, "{0}", arg0);
		rMsg = Str.replace(rMsg, "{1}", arg1);
		rMsg = Str.replace(rMsg, "{2}", arg2);
			
		return rMsg;
	}
	
	//******************************	MENSAJES FIJOS USADOS EN EL FRAMEWORK ***************************
	
	/**
	 * Devuelve texto "Metodo no implementado"
	 * @return 
	 */
	public static String getMethodNotImplemented() {
		return Msg.get("Method not implemented", "Metodo no implementado");
	}
	
}
