package escort.client.emulation;

/**
 * Character encodings of the URL utilities
 */
public class Config {
	/**
	 * Charset of downloaded text and of the form body
	 */
	public static final String TEXT_CHARSET = "UTF-8";

	/**
	 * Encoding of the form's names and values, named in its Content-Type
	 */
	public static final String ENCODING = "UTF-8";
}
