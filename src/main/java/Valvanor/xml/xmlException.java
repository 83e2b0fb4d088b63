package Valvanor.xml;

/**
 * Exception thrown by the XML Parser.
 *
 */
public class xmlException extends Exception {

	private String message;
	private String module;

	/**
	 * Constructor.
	 * 
	 * @param aModule Module name
	 * @param aMessage Message
	 */
	public xmlException(String aModule, String aMessage) {
		message = aMessage;
		module = aModule;
	}
	
	@Override
	public String getMessage() {
		
		final StringBuilder result = new StringBuilder();
		// super.getMessage() is never set by this constructor, so only module and message appear,
		// e.g. "xmlException:Parser:IO error ".
		if(null!=super.getMessage()) {
			result.append("xmlException").append(":").append(module).append(":").append(message).append(":").append(super.getMessage());
		} else {
			result.append("xmlException").append(":").append(module).append(":").append(message);
		}
		return result.toString();
	}

}
