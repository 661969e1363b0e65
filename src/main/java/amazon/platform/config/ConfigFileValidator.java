package amazon.platform.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *	Checks config files to make sure that they can be parsed as property lists.
 */
public class ConfigFileValidator {

	/**
	 * Paths that failed, in input order. If the list is not empty, printResults exits with status
	 * 1.
	 */
	static Vector badFiles;
	/**
	 *	Takes any number of file paths as arguments, or reads one path per
	 *	line from standard input if none are given, and checks each file.
	 */
	public static void main(String args[]) {
		// Turn on logging
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.FATAL);
		badFiles = new Vector();

		if (args.length > 0) {
			for(int i = 0; i < args.length; i++) {
				validateFile(args[i]);
			}
		} else {
			try {
				BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
				String parseFile = null;

				// Every line is taken as a path exactly as read, blank lines included.
				while ((parseFile = stdin.readLine()) != null) {
					validateFile(parseFile);
				}
			} catch (Exception ex) {
				System.err.println(ex);
				System.exit(1);
			}
		}

		printResults();

	}

	/**
	 * A file fails when the parser returns null or throws. The exception is printed and checking
	 * continues with the next file.
	 */
	public static void validateFile(String filePath) {
			try {

				if (PropertyListParser.parsePath(filePath) == null) {
					badFiles.add(filePath);
				}
			} catch (Exception ex) {
				System.err.println(ex);
				badFiles.add(filePath);
			}
	}

	public static void printResults() {
			if (badFiles.size() > 0) {
				System.out.println("The following "+badFiles.size()+" file(s) failed");
				Enumeration e = badFiles.elements();
				while (e.hasMoreElements()) {
					System.out.println(e.nextElement());
				}
				System.exit(1);
			} else {
				System.out.println("All files successfully parsed");
			}
	}

}
