package Valvanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/*
	Purpose: Handles configuration path specifics.
*/
class Configuration {
	
	// -- data --
	private String path;						// path according to user specifed  configuration
	private Xml xml = new Xml();				// xml format of config values
	private final String configFilename = "config.xml";

	// -- constructor --
	public Configuration() throws ModuleException {

	}
	
	// -- methods --
	public void createPath(String path) throws ModuleException {

		// Null and empty are both rejected here, so an empty path never resolves to the current
		// directory in this method.
		if (path == null || path.length() == 0
		)
			throw new ModuleException("Context",
						"createPath: 'path' must contain a value");
	

		File myPath = new File(path);


		// mkdirs also creates missing parent directories. Its result is ignored; the exists check
		// below decides success.
		if (!myPath.exists()) {
			myPath.mkdirs();
			Trace.Write("new directory '" + myPath.getAbsolutePath() + "' created.");
		}
	
		// check: does path exist now?
		if (!myPath.exists())
			throw new ModuleException("Context", 
					"createPath: cannot create path " + path);

	}
	
	// -- methods --
	private String getDefaultConfiguration() {
		return new File("").getAbsolutePath();		// get current directory
	}
	
	/**
	 * Sets the config path (current directory if none is given), creates it and reads the configuration.
	 * @param path
	 * @throws ModuleException
	 */
	public void openConfiguration(String path) throws ModuleException {
		// A null or empty path falls back to the current working directory.
		if (path == null || path.length() == 0) 
			path = getDefaultConfiguration();
		this.path = Utils.convertPath(path);    	  // store config path (format: "..../valvanor")
		
		// The directory is created before config.xml is read, so a path that cannot be created
		// throws instead of reading nothing.
		createPath(this.path);
		setConfiguration();
	}
	
	/**
	 * A missing config.xml is not an error. An empty <IDP/> root is loaded instead.
	 */
	private void setConfiguration() throws ModuleException {
		
		if (path == null) {
			throw new ModuleException("Configuration", "setConfiguration: path not set");
		}

		try {
	      // read configuration and set variables
			File inputFile = new File(Utils.convertPath(path+"/"+configFilename));
			xml.getXmlFromStream(new FileInputStream(inputFile));
		  
		  } catch (FileNotFoundException e) {
			// non existing configuration no problem ...
			xml.getXml("<IDP/>");
	
	      } 			    

	}

	/**
	 * True as soon as openConfiguration stores a path, even if reading config.xml afterwards
	 * fails.
	 */
	public boolean isSet() {
		if (path != null)
			return true;
		else
			return false;
	}
	
	public String getAttribute(String name) throws ModuleException {
		if (!isSet())
			throw new ModuleException("Configuration", "getAttribute: no config path set");
		
		return xml.getAttribute(name);

	}
	
	public String getPath() throws ModuleException {
		if (!isSet())
			throw new ModuleException("Configuration", "getPath: no config path set");
		
		return path;
	}
	
	public String getFilename() {
		return configFilename;
	}
	
}
