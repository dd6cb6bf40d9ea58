import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Manages localization of strings to other languages.
 */
public final class Localizer
{
	private static Hashtable messages;
	/** Set when the last line read ended with '\r', so a '\n' right after it ends no line. */
	private static boolean lineEndedWithCR;

	/**
	 * Initialize message bundles.
	 */
	public static boolean initialize(String locale)
	{
		InputStream is = null;
		Class cls = Runtime.getRuntime().getClass();
		try {
			if (locale != null && locale.length() > 1) {
				// The bundle name is split at its last dot so the locale can be inserted before
				// the extension. For "en-US" the lookups are "/messages_en_US.properties", then
				// "/messages_en.properties", then "/messages.properties".
				int dot = "/messages.properties".lastIndexOf('.');
				String base = "/messages.properties".substring(0, dot);
				String extension = "/messages.properties".substring(dot);
				locale = locale.replace('-', '_');
				is = cls.getResourceAsStream(base + '_' + locale + extension);
				if (is == null) {
					is = cls.getResourceAsStream(base + '_' + locale.substring(0, 2) + extension);
				}
			}
			if (is == null) {
				is = cls.getResourceAsStream("/messages.properties");
			}
			if (is == null) {
				System.out.println("Error when initializing localization support, reason: No messages found");
				return false;
			} else {
				messages = new Hashtable();
				loadProperties(is);
				return true;
			}
		} catch (Exception e) {
			System.out.println("Error when initializing localization support, reason: " + e.getMessage());
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Obtain appropriate localized message according to key.
	 * No arguments are supplied, so {0} .. {n} tags are replaced by "???".
	 * @param key message identificator in message bundle.
	 * @return the localized message.
	 */
	public static final String getMessage(String key)
	{
		Object args[] = null;
		// Loads the bundles on first use from the "microedition.locale" property. If initialize
		// fails before the table is created, messages stays null and the next call tries again. If
		// loading throws, the table keeps whatever was read and there is no retry.
		if (messages == null && !initialize(System.getProperty("microedition.locale"))) {
			return "???";
		}
		int nesting = 0;
		int argStart = -1;
		int start = 0;
		StringBuffer buffer = new StringBuffer();
		String message;

		if ((message = (String)messages.get(key)) == null) {
			return "???";
		}
		int len = message.length();
		// Only the outermost braces form a tag, and inner braces belong to the tag text. No
		// arguments are passed, so every tag becomes "???". For example, "Hi {0}!" gives "Hi
		// ???!", and an unclosed "{" turns the rest of the text into one tag.
		for (int i = 0; i < len; i++) {
			if (message.charAt(i) == '{') {
				nesting++;
				if (nesting == 1) {
					argStart = i;
					buffer.append(message.substring(start, i));
					start = i;
				}
			}
			if (message.charAt(i) == '}') {
				if (nesting == 1) {
					String tag = getArgument(message.substring(argStart + 1, i), args);
					buffer.append(tag);
					argStart = -1;
					start = i + 1;
				}
				nesting--;
			}
		}
		if (nesting > 0) {
			buffer.append(getArgument(message.substring(argStart + 1), args));
		} else {
			buffer.append(message.substring(start));
		}
		return buffer.toString();
	}

	/**
	 * Reads properties from given stream and inserts them to hash table.
	 * Syntax is compaitble with JDK Properties, but implementation is backward compatible.
	 * @param is the stream where description of properties is.
	 */
	private static synchronized void loadProperties(InputStream is) throws IOException {
		final String keyValueSeparators = "=: \t\r\n\f";
		final String strictKeyValueSeparators = "=:";
		final String whiteSpaceChars = " \t\r\n\f";

		InputStreamReader reader = new InputStreamReader(is);
		String line;
		while ((line = readLine(reader)) != null) {
			if (line.length() == 0) {
				continue;
			}
			int len = line.length();
			int keyStart;

			for (keyStart = 0; keyStart < len; keyStart++) {
				if (whiteSpaceChars.indexOf(line.charAt(keyStart)) == -1) {
					break;
				}
			}

			// Skip lines consisting entirely of whitespace
			if (keyStart == len) {
				continue;
			}
			char firstChar = line.charAt(keyStart);

			// Skip comments
			if (firstChar == '#' || firstChar == '!') {
				continue;
			}
			// A line ending in an odd number of backslashes is joined to the next line. The last
			// backslash and the next line's leading whitespace are dropped. At end of input, an
			// empty line is joined.
			while (isLineContinued(line)) {
				String nextLine;
				if ((nextLine = readLine(reader)) == null) {
					nextLine = "";
				}
				String loppedLine = line.substring(0, len - 1);
				// Advance beyond whitespace on new line
				int startIndex;
				for (startIndex = 0; startIndex < nextLine.length(); startIndex++) {
					if (whiteSpaceChars.indexOf(nextLine.charAt(startIndex)) == -1) {
						break;
					}
				}
				nextLine = nextLine.substring(startIndex, nextLine.length());
				line = loppedLine + nextLine;
				len = line.length();
			}

			// Find the end of the key
			int separatorIndex;
			// A backslash skips the next character, so an escaped separator stays in the key. For
			// example, "a\=b=c" gives key "a=b" after unescaping.
			for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++) {
				char currentChar = line.charAt(separatorIndex);
				if (currentChar == '\\') {
					separatorIndex++;
				} else if (keyValueSeparators.indexOf(currentChar) != -1) {
					break;
				}
			}
			// Skip separator and white space
			int valueIndex;
			// The separator may be whitespace, '=' or ':', with optional whitespace around it. "k
			// = v", "k:v" and "k v" all give value "v".
			for (valueIndex = separatorIndex; valueIndex < len; valueIndex++) {
				if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1) {
					break;
				}
			}
			// Skip strict separators
			if (valueIndex < len) {
				if (strictKeyValueSeparators.indexOf(line.charAt(valueIndex)) != -1) {
					valueIndex++;
				}
			}
			// Skip leading whitespace
			while (valueIndex < len) {
				if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1) {
					break;
				}
				valueIndex++;
			}

			String key = line.substring(keyStart, separatorIndex);
			// A line holding only a key gets an empty value.
			String value = (separatorIndex < len) ? line.substring(valueIndex, len) : "";

			key = unescape(key);
			value = unescape(value);
			// A key that appears again replaces the earlier value.
			messages.put(key, value);
		}
	}

	/**
	 * "\r\n", "\r" and "\n" each end a line. A final line without a terminator is still
	 * returned. Null means end of input with nothing buffered.
	 */
	private static String readLine(InputStreamReader reader) throws IOException {
		StringBuffer buffer = new StringBuffer("");
		int ch;
		while ((ch = reader.read()) != -1) {
			if (lineEndedWithCR && ((char)ch) == '\n') {
				lineEndedWithCR = false;
				continue;
			}
			lineEndedWithCR = ((char)ch) == '\r';
			if (((char)ch) == '\r' || ((char)ch) == '\n') {
				return buffer.toString();
			}
			buffer.append((char)ch);
		}
		return buffer.length() > 0 ? buffer.toString() : null;
	}

	/**
	 * Tests to see if there is an odd number
	 * of backslash characters on the end of the current line.
	 * (If so, the next line is a continuation line.)
	 * @return true if next line is a continuation line, false otherwise.
	 */
	private static boolean isLineContinued(String line) {
		int terminalCount = 0;
		int currentIndex = line.length() - 1;

		while (currentIndex >= 0) {
			if (line.charAt(currentIndex--) == '\\') {
				terminalCount++;
			} else {
				break;
			}
		}
		// An even count means the backslashes escape each other. For example, a line ending in two
		// backslashes is not continued.
		return ((terminalCount % 2) == 1);
	}

	/**
	 * Convert &#92;uxxxx sequences in java.util.Properties formatted string
	 * to Java unicode characters.
	 * @param theString Java string which may contain unicode escape sequences.
	 */
	private static String unescape(String theString) {
		int len = theString.length();
		StringBuffer buffer = new StringBuffer(len);

		for (int x = 0; x < len;) {
			char aChar = theString.charAt(x++);
			if (aChar == '\\') {
				aChar = theString.charAt(x++);
				if (aChar == 'u') {
					/* Read the hex value */
					int value = 0;
					for (int i = 0; i < 4; i++) {
						aChar = theString.charAt(x++);
						switch (aChar) {
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								value = (value << 4) + aChar - '0';
								break;
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								value = (value << 4) + 10 + aChar - 'a';
								break;
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
								value = (value << 4) + 10 + aChar - 'A';
								break;
							default:
								return "???";
						}
					}
					buffer.append((char)value);
				} else {
					// Other escaped characters stand for themselves, so "\=" gives "=".
					if (aChar == 't') {
						aChar = '\t';
					} else if (aChar == 'r') {
						aChar = '\r';
					} else if (aChar == 'n') {
						aChar = '\n';
					} else if (aChar == 'f') {
						aChar = '\f';
					}
					buffer.append(aChar);
				}
			} else {
				buffer.append(aChar);
			}
		}
		return buffer.toString();
	}

	/**
	 * Obtain the substitution parameter marked by {number} where
	 * the number is index to array of arguments.
	 * @param argId the argument index as text.
	 * @param args list of all arguments.
	 * @return part of the value that was inserted as an argument.
	 */
	private static String getArgument(String argId, Object args[]) {
		int value;
		try {
			value = Integer.parseInt(argId);

			// A non-numeric, negative, out-of-range or null argument yields "???".
			if (args == null || value < 0 || value >= args.length || args[value] == null) {
				return "???";
			}
			return args[value].toString();
		} catch (NumberFormatException e) {
			return "???";
		}
	}
}
