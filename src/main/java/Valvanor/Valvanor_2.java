/*
 * A command-line front end that reads a command word from the first argument and a set of named
 * options from the rest, then runs one configuration or payment-message operation. Each command
 * method first calls parseArguments with its lists of required, optional and attribute options;
 * parseArguments writes the parsed strings into the Value of this instance's Parameter fields,
 * which the command then reads. Most commands then open a MessageFactory on the given path, build
 * a MessageObject, copy any attribute pairs onto it, and either print the result or write it to a
 * file. main catches any ModuleException from a command, prints its message and exits with status
 * 1.
 */
package Valvanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Valvanor_2 {
	/**
	 * Holds one option's long spelling, short spelling and parsed value; for attribute pairs Name
	 * holds the attribute name and Value its value, with no option spellings.
	 */
	private class Parameter {
		String Name;
		String shortName;
		String Value;

		public Parameter(String Name, String shortName, String Value) {
			this.Name = Name;
			this.shortName = shortName;
			this.Value = Value;
		}
	}

	/**
	 * Each field below describes one option; its Value is cleared and refilled by every
	 * parseArguments call that lists it, so it is only meaningful after that call.
	 */
	private Parameter path = new Parameter("--path", "-p", null);

	private Parameter serverURL = new Parameter("--serverurl", "-r", null);

	private Parameter username = new Parameter("--username", "-u", null);

	private Parameter password = new Parameter("--password", "-w", null);

	private Parameter attribute = new Parameter("--attribute", "-a", null);

	private Parameter signature = new Parameter("--signature", "-s", null);

	private Parameter data = new Parameter("--data", "-d", null);
	private Parameter token = new Parameter("--token", "-t", null);

	private Parameter id = new Parameter("--identifier", "-i", null);

	private Parameter messagetype = new Parameter("--messagetype", "-m", null);

	private Parameter filename = new Parameter("--filename", "-f", null);

	/**
	 * Makes three independent passes over all of args: attribute pairs, then required options,
	 * then optional ones, and finally checks that every required option was found. Arguments that
	 * match nothing, such as the command word in args[0], are skipped one at a time. If an option
	 * appears twice, the later value wins. Example:
	 * {"-payinit","-p","/opt/v","-a","AMOUNT","1560"} gives path.Value "/opt/v" and attributes[0]
	 * = (AMOUNT, 1560).
	 */
	private void parseArguments(String[] args, Parameter[] needed, Parameter[] optional, Parameter[] attributes)
			throws ModuleException {
		int i, j;
		int count = 0;

		if (attributes != null) {
			for (i = 0; i < attributes.length; i++) {
				// Every slot gets a fresh Parameter with a null Name, so callers can loop over the
				// whole array and skip the slots no pair filled.
				attributes[i] = new Parameter(null, null, null);
			}
		}

		if (needed != null) {
			for (i = 0; i < needed.length; i++) {
				// Cleared so that an option absent from args is reported as missing by the final
				// check.
				needed[i].Value = null;
			}
		}

		if (optional != null) {
			for (i = 0; i < optional.length; i++) {
				optional[i].Value = null;
			}
		}

		i = 0;
		if (attributes != null) {
			while (i < args.length) {
				// A pair takes three entries: the flag, the attribute name and its value; count
				// advances only after both are read, so each pair fills exactly one slot.
				if (args[i].equals("--attribute") || args[i].equals("-a")) {

					i++;
					if (i >= args.length) {
						throw new ModuleException("Valvanor.parseArguments(1)", "invalid parameter format");
					} else {
						attributes[count].Name = args[i];
					}

					i++;
					if (i >= args.length) {
						throw new ModuleException("Valvanor.parseArguments(2)", "invalid parameter format");
					} else {
						attributes[count].Value = args[i];
						count++;
					}
				}

				// Steps past the value just consumed, or past an argument that is not an attribute
				// flag.
				i++;
			}
		}

		i = 0;
		if (needed != null) {
			while (i < args.length) {
				for (j = 0; j < needed.length; j++) {
					if (needed[j].Name.equals(args[i]) || needed[j].shortName.equals(args[i])) {
						// Moves onto the value; the i++ at the end of the while loop then steps
						// past it.
						i++;
						if (i >= args.length) {
							throw new ModuleException("Valvanor.parseArguments(3)", "invalid parameter format");
						}
						needed[j].Value = args[i];
					}
				}
				i++;
			}
		}

		i = 0;
		if (optional != null) {
			while (i < args.length) {
				for (j = 0; j < optional.length; j++) {
					if (optional[j].Name.equals(args[i]) || optional[j].shortName.equals(args[i])) {
						i++;
						if (i >= args.length) {
							throw new ModuleException("Valvanor.parseArguments(3)", "invalid parameter format");
						}
						optional[j].Value = args[i];
					}
				}
				i++;
			}
		}

		// Only required options are checked; an optional one that was not given stays null.
		if (needed != null) {
			for (i = 0; i < needed.length; i++) {
				if (needed[i].Value == null) {
					throw new ModuleException("Valvanor.parseArguments(4)", "ERROR: requiered parameter " + needed[i].Name
							+ " is missing");
				}
			}
		}
	}

	/**
	 * Requires path, server URL, user name and password. setDefaultAttributes builds its writer
	 * from config.ctx, so it runs last, after SetConfiguration and Reconfigure.
	 */
	private void configure(String[] args) throws ModuleException {
		Parameter[] needed = { path, serverURL, username, password };
		// The attribute pairs are written into default.xml after the reconfiguration.
		Parameter[] attributes = new Parameter[50];
		ConfigurationSetup config;

		parseArguments(args, needed, null, attributes);

		config = new ConfigurationSetup();
		config.SetConfiguration(path.Value);
		config.Reconfigure(serverURL.Value, username.Value, password.Value);
		setDefaultAttributes(config, attributes);
	}

	/**
	 * Same as configure but without contacting the server: it only opens the configuration at the
	 * path and writes default attributes.
	 */
	private void setAttributes(String[] args) throws ModuleException {
		Parameter[] needed = { path };
		Parameter[] attributes = new Parameter[50];
		ConfigurationSetup config;

		parseArguments(args, needed, null, attributes);

		config = new ConfigurationSetup();
		config.SetConfiguration(path.Value);
		setDefaultAttributes(config, attributes);
	}

	/**
	 * Writes each filled attribute slot into default.xml through ConfigurationSetupX; slots whose
	 * Name is null are skipped.
	 */
	private void setDefaultAttributes(ConfigurationSetup config, Parameter[] attributes) throws ModuleException {
		ConfigurationSetupX setup = new ConfigurationSetupX(config.ctx);

		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].Name != null) {
				setup.SetAttribute("default.xml", attributes[i].Name, attributes[i].Value);
			}
		}
	}

	/**
	 * The attribute pairs are set before GetURL because GetURL serializes and signs the message
	 * XML at that moment; anything set later would not be in the printed URL.
	 */
	private void createPayInit(String[] args) throws ModuleException {
		Parameter[] needed = { path };
		Parameter[] attributes = new Parameter[50];
		MessageFactory mf;
		MessageObject mo;

		parseArguments(args, needed, null, attributes);

		mf = new MessageFactory();
		mf.Open(path.Value);
		mo = mf.CreatePayInit();

		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].Name != null) {
				mo.SetAttribute(attributes[i].Name, attributes[i].Value);
			}
		}

		System.out.print(mo.GetURL());
	}

	/**
	 * Needs the path, the data string and its signature; the verified message is written to the
	 * file given by -f, or printed to standard output when -f is absent.
	 */
	private void verifyPayConfirm(String[] args) throws ModuleException {
		Parameter[] needed = { path, data, signature };
		Parameter[] optional = { filename };

		parseArguments(args, needed, optional, null);

		MessageFactory mf;
		MessageObject mo;
		mf = new MessageFactory();
		mf.Open(path.Value);
		mo = mf.VerifyPayConfirm(data.Value, signature.Value);

		if (filename.Value != null) {
			this.saveObject(mo, filename.Value);
		} else {
			this.printObject(mo);
		}
	}

	/**
	 * Accepts two forms: an identifier with an optional token, or a file from which ID and TOKEN
	 * are read.
	 */
	private void capture(String[] args) throws ModuleException {
		Parameter[] needed = { path };
		Parameter[] optional = { filename, id, token };
		Parameter[] attributes = new Parameter[50];

		parseArguments(args, needed, optional, attributes);

		// At least one source for the transaction identifier is needed.
		if (this.id.Value == null && this.filename.Value == null) {
			throw new ModuleException("Valvanor.capture", "ERROR: missing argument --identifier");
		}

		// The file form excludes both -i and -t, so the two forms cannot be mixed.
		if (this.filename.Value != null && (this.token.Value != null || this.id.Value != null)) {
			throw new ModuleException("Valvanor.capture", "ERROR: specify either --filename or --identifier (optional --token)");
		}

		MessageFactory mf;
		MessageObject mo;
		mf = new MessageFactory();
		mf.Open(this.path.Value);

		if (this.filename.Value == null) {
			mo = mf.CreatePayComplete(this.id.Value, this.token.Value);
		} else {
			// The request created here only receives the file's XML through loadObject; its ID and
			// TOKEN attributes are then used to build a new PayComplete message.
			mo = mf.CreateRequest("ERROR");
			this.loadObject(mo, this.filename.Value);
			mo = mf.CreatePayComplete(mo.GetAttribute("ID"), mo.GetAttribute("TOKEN"));
		}

		// Applied after PayComplete is built, so these pairs can add to or overwrite what
		// CreatePayComplete set.
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].Name != null) {
				mo.SetAttribute(attributes[i].Name, attributes[i].Value);
			}
		}

		// Capture sends the message to the configured CAPTUREURL and raises a ModuleException
		// unless the reply's message type is PayConfirm.
		mo.Capture();
	}

	/**
	 * Sends a request of any message type and keeps the reply. Execute appends "Request" to the
	 * type before sending and expects the same base with "Response": for -m Authorization it sends
	 * AuthorizationRequest and checks for AuthorizationResponse.
	 */
	private void execute(String[] args) throws ModuleException {
		Parameter[] needed = { path, messagetype };
		Parameter[] optional = { filename };
		Parameter[] attributes = new Parameter[50];
		MessageFactory mf;
		MessageObject mo;

		parseArguments(args, needed, optional, attributes);

		if (this.messagetype.Value == null)
			throw new ModuleException("Valvanor.execute", "ERROR: missing argument --messagetype");

		mf = new MessageFactory();
		mf.Open(path.Value);
		mo = mf.CreateRequest(this.messagetype.Value);

		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].Name != null) {
				mo.SetAttribute(attributes[i].Name, attributes[i].Value);
			}
		}

		// The returned object holds the server's reply, not the sent request; that reply is what
		// gets saved or printed.
		MessageObject response = mo.Execute();

		if (this.filename.Value != null) {
			this.saveObject(response, this.filename.Value);
		} else {
			this.printObject(response);
		}
	}

	/**
	 * The file name goes through Utils.convertPath before use. When the file exists its content
	 * replaces msg's document and root; when it does not, msg is left as it was.
	 */
	private void loadObject(MessageObject msg, String filename) throws ModuleException {
		try {
			File inputFile = new File(Utils.convertPath(filename));
			if (inputFile.exists()) {
				msg.xml.getXmlFromStream(new FileInputStream(inputFile));
			}

		} catch (FileNotFoundException e) {
			throw new ModuleException("Valvanor.loadObject(1)", "file not found");
		} catch (IOException e) {
			throw new ModuleException("Valvanor.loadObject(2)", "IO error:" + e.getMessage());
		}
	}

	/**
	 * Writes the message's root element as UTF-8 text, replacing any existing content of the file.
	 */
	private void saveObject(MessageObject msg, String filename) throws ModuleException {
		try {
			File outFile = new File(Utils.convertPath(filename));
			FileWriter out = new FileWriter(outFile, StandardCharsets.UTF_8);

			out.write(msg.toString());
			out.close();

		} catch (FileNotFoundException e) {
			throw new ModuleException("Valvanor.saveObject(1)", "file not found");
		} catch (IOException e) {
			throw new ModuleException("Valvanor.saveObject(2)", "IO error:" + e.getMessage());
		}
	}

	private void printObject(MessageObject msg) {
		// print, not println, so the XML is written without a trailing line break.
		System.out.print(msg.toString());
	}

	/**
	 * Only prints the help text; the caller decides the exit status, and for -h main returns
	 * normally.
	 */
	private static void displayUsage() {
		System.out
				.println("\n"
						+ "VALVANOR COMMAND LINE UTILITY\n"
						+ "\n"
						+ "       syntax: valvanor option [arguments]\n"
						+ "\n"
						+ "The valvanor command line utility allows access to the Valvanor Application\n"
						+ "Component. The SAC exposes a set of interfaces for transaction processing\n"
						+ "and administration.\n"
						+ "\n"
						+ "\n"
						+ "      Configuration options:\n"
						+ "               -conf               Starts the configuration process\n"
						+ "               -attr               Sets default attributes\n"
						+ "\n"
						+ "      Transaction options:\n"
						+ "               -payinit            Creates a digital offer\n"
						+ "               -payconfirm         Verifies the valvanor reservation\n"
						+ "               -capt               Financial transfer\n"
						+ "\n"
						+ "      Additional options:\n"
						+ "               -exec               General message exchange\n"
						+ "               -h, --help          Shows this help\n"
						+ "\n"
						+ "\n"
						+ "      Arguments:\n"
						+ "               -p, --path          path to your valvanor component\n"
						+ "               -r, --serverurl     URL to the valvanor server\n"
						+ "               -u, --username      unique identification of each user\n"
						+ "               -w, --password\n"
						+ "               -a, --attribute     valvanor attributes\n"
						+ "               -s, --signature\n"
						+ "               -d, --data          XML encoded string\n"
						+ "               -t, --token         aditional signed data\n"
						+ "               -i, --identifier    unique transaction identifier\n"
						+ "               -m, --messagetype   valvanor message type\n"
						+ "               -f, --filename      input or output filename\n"
						+ "\n"
						+ "\n"
						+ "\n"
						+ "USAGE:\n"
						+ "-----\n"
						+ "\n"
						+ "   Configuration:\n"
						+ "   -------------\n"
						+ "         Defines the path for the configuration store, creates\n"
						+ "         or updates the valvanor client module in the specified\n"
						+ "         path and sets the default attributes.\n"
						+ "\n"
						+ "\n"
						+ "      syntax:\n"
						+ "         valvanor -conf --path --serverurl --username --password \\\n"
						+ "                  { --attribute AttributeName DefaultValue }\n"
						+ "\n"
						+ "      e.g. valvanor -conf -p /opt/valvanor \\\n"
						+ "                    -r https://www.valvanor.com/user/setup.asp \\\n"
						+ "                    -u <username> -w <password>\n"
						+ "\n"
						+ "           ServerURL: <https://www.valvanor.com/user/setup.asp>\n"
						+ "                      as default.\n"
						+ "\n"
						+ "           test password and username...\n"
						+ "\n"
						+ "\n"
						+ "      Set default attributes seperately:\n"
						+ "\n"
						+ "      syntax:\n"
						+ "         valvanor -attr --path { --attribute AttributeName DefaultValue }\n"
						+ "\n"
						+ "      e.g. valvanor -attr -p /opt/valvanor -a DELIVERY no -a ALLOWCOLLECT no\n"
						+ "\n"
						+ "\n"
						+ "\n"
						+ "   Digital offer (PayInit message creation):\n"
						+ "   -------------\n"
						+ "         The digital offer is the starting point of a transaction.\n"
						+ "         It's data is digitally signed by the issuing merchant\n"
						+ "         and packed into an URL called \"PayInit message\". Needs\n"
						+ "         all the mandatory PayInit attributes, which are not set in\n"
						+ "         the default attributes (/{VALVANOR_DIR}/default.xml).\n"
						+ "\n"
						+ "\n"
						+ "      syntax:\n"
						+ "         valvanor -payinit --path { --attribute AttributeName Value }\n"
						+ "\n"
						+ "\n"
						+ "      e.g. valvanor -payinit -p /opt/valvanor -a AMOUNT 1560 CURRENCY EUR \\\n"
						+ "                    DESCRIPTION \"Test Purchase with valvanor\" \\\n"
						+ "                    SUCCESSLINK <success link> BACKLINK <back link>\n"
						+ "                    FAILLINK <fail link> ACCOUNTID <account id>\n"
						+ "\n"
						+ "           SUCCESSLINK: A URL identifing the web page to dispay after the\n"
						+ "                        reservation has been succesfully completed. The\n"
						+ "                        comfirmation message will be appended to this URL.\n"
						+ "\n"
						+ "           FAILLINK:    This parameter indicates the page to display after\n"
						+ "                        a reservation attempt has failed.\n"
						+ "\n"
						+ "           BACKLINK:    This page is displayed in the client's browser if\n"
						+ "                        the transaction is aborted.\n"
						+ "\n"
						+ "\n"
						+ "\n"
						+ "   Reservation (PayConfirm message verification):\n"
						+ "   -----------\n"
						+ "         Checks the PayInit message, which was sent by the Valvanor\n"
						+ "         host. Parameters must not be URL-encoded.\n"
						+ "\n"
						+ "\n"
						+ "      syntax:\n"
						+ "         valvanor -payconfirm --path --data --signature { --filename }\n"
						+ "\n"
						+ "      e.g. valvanor -payconfirm -p /opt/valvanor/ -d < datastring > \\\n"
						+ "                     -s < signature >\n"
						+ "\n"
						+ "         If the message have been verified successfully, the XML-encoded\n"
						+ "         data string could be stored in a file for a later use (eg. capturing).\n"
						+ "         In this case specify the path with the '--filename' argument.\n"
						+ "\n"
						+ "\n"
						+ "\n"
						+ "   Finacial transfer (Capturing):\n"
						+ "   -----------------\n"
						+ "         Creates the PayComplete message, sends it to the Valvanor\n"
						+ "         host and checks the response. Id and Token can be taken\n"
						+ "         from the PayConfirm Message or from a file if a valid argument\n"
						+ "         '--filename' is specified (Id+Token=Transaction Handle).\n"
						+ "\n"
						+ "\n"
						+ "      syntax:\n"
						+ "         valvanor -capt --path --identifier --token\n"
						+ "                  { --attribute AttributeName Value }\n"
						+ "\n"
						+ "         valvanor -capt --path --filename { --attribute AttributeName Value }\n"
						+ "\n"
						+ "      e.g. valvanor -capt -p /opt/valvanor/ -f ./confirmed.xml\n"
						+ "\n"
						+ "\n"
						+ "\n"
						+ "   General message exchange: Creates a Valvanor request,\n"
						+ "   ------------------------  adds additional attributes,\n"
						+ "                             sends it to the host and gets the response.\n"
						+ "\n"
						+ "      valvanor -exec -p Path -m MsgType [-f FileName] {-a AttributeName Value }\n"
						+ "      e.g. valvanor -exec -p /opt/valvanor -m Authorization -f ./exec.log -a ATTRIBUTES\n"
						+ "\n"
						+ "\n"
						+ "\n"
						+ "RETURN VALUES:\n"
						+ "-------------\n"
						+ "   valvanor returns 0 on success, 1 on wrong usage, else the error code\n"
						+ "   returned by the Valvanor API.\n");
	}

	/**
	 * An unknown command word falls through every branch and does nothing but exit with 1, as
	 * does every failed command.
	 */
	public static void main(String[] args) {
		// With no arguments a hint is printed and the process exits with status 1.
		if (args.length == 0) {
			System.out.println("Error: not enough parameters specified;");
			System.out.println("type valvanor -h to view usage\r\n");
			System.exit(1);
		} else if (args[0].equals("-h") || args[0].equals("--help")) {
			displayUsage();
		} else {
			try {
				// Each command runs on a new instance, so Parameter values never carry over from
				// one command to another.
				if (args[0].equals("-conf")) {
					new Valvanor_2().configure(args);

				} else if (args[0].equals("-attr")) {
					new Valvanor_2().setAttributes(args);

				} else if (args[0].equals("-payinit")) {
					new Valvanor_2().createPayInit(args);

				} else if (args[0].equals("-payconfirm")) {
					new Valvanor_2().verifyPayConfirm(args);

				} else if (args[0].equals("-capt")) {
					new Valvanor_2().capture(args);

				} else if (args[0].equals("-exec")) {
					new Valvanor_2().execute(args);
				} else {
					System.exit(1);
				}
			} catch (ModuleException e) {
				// Prints only the Message field, without the module name that getMessage would
				// prepend, then exits with status 1.
				System.out.println(e.Message);
				System.exit(1);
			}
		}
	}
}
