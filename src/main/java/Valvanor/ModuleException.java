package Valvanor;

/**
 * Exception carrying the name of the module in which the error occurred and an error message.
 */
public class ModuleException extends Exception {
	/**
	 * Public fields, read directly by callers such as main, which prints Message alone.
	 */
	public String Module;
	public String Message;

	public ModuleException(String Module, String Message) {
		this.Module = Module;
		this.Message = Message;
	}

	@Override
	public String getMessage() {
		/* this function overrides the standard function to add the correct Module name */
		if (super.getMessage() == null) {
			// This constructor passes nothing to Exception, so the superclass message is null and
			// this branch is the one taken.
			return ("ModuleException:" + this.Module + ":" + this.Message);
		} else {
			return ("ModuleException:" + this.Module + ":" + this.Message + ":" + super.getMessage());
		}
	}
}
