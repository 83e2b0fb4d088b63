package Valvanor;

class ConfigurationSetupX {
	
	// -- data --
	private Context ctx;
	
	// -- constructor --
	public ConfigurationSetupX(Context ctx) {
		this.ctx = ctx;
	}
	
	// -- methods --
	public void SetOption(String name, String value) throws ModuleException {
		ctx.setOption(name, value);
	}
	
	/**
	 * A null filename or config.xml reads from the loaded configuration. For other files, a null
	 * name returns the whole file text; otherwise it returns a root attribute.
	 */
	public String GetAttribute(String filename,
			  					String name) throws ModuleException {

		String result = "";
    	// choose: attribute of file or value from specific item?
		if (filename == null ||
			filename.compareTo(ctx.Config.getFilename()) == 0
		) {
    		// file == configfile -> return attribute from configfile
    		result = ctx.Config.getAttribute(name);    	
		} else {
			if (name == null) 
	    		// name = null -> return entire xml file
				result = ctx.loadFile(filename);
			else
	    		// file != configfile -> return value from specific tag
				result = ctx.queryValue(filename,name);
		}
    	    	
		return result;
	}

	
	public void SetAttribute(String filename,
				String name, 
				String value) throws ModuleException { 

		// A null value leaves the file untouched.
		if (value != null) 
			ctx.setValue(filename, name, value);
	}
}
