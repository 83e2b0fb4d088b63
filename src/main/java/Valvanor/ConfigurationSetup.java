/*
 * Public entry point that drives one shared context: SetConfiguration must run first so later
 * calls find the config path, then Reconfigure passes credentials and runs the server exchange.
 */
package Valvanor;

/*
	Purpose: Handles configuration.
*/
public class ConfigurationSetup {
	
	// -- data --
	Context ctx = new Context();
	
	// -- constructor --
	public ConfigurationSetup() throws ModuleException {
	}

	// -- method --
	public void SetConfiguration(String path) throws ModuleException {
		// Trace options come from settings.xml in the directory just opened.
		ctx.Config.openConfiguration(path);
		Trace.setTraceOptions(ctx.loadFile("settings.xml"));
	}
	
	public void Reconfigure(String serverURL, String username, String password) 
																throws ModuleException {
		
		// set options
		if (serverURL != null && serverURL.length() > 0)
			ctx.setOption("VTAUTOURL", serverURL);
		
		ctx.setOption("UserName", username);
		ctx.setOption("Password", password);
		
		ctx.Reconfigure();

	}
	
	public void UseTrustManager(boolean active) {
		ctx.setTrustManager(active);
	}
}
