package errorUtils;

/**
 * Reports errors and warnings by number.  An error prints its message to standard error and ends the
 * program with the error code as exit status; a warning prints and returns.
 */
public class ErrorThrower {

	/**
	 * Returns the standard text of an error code.
	 * @param Code - the error code
	 * @return the text
	 */
	private static String GetMessage(int Code) {
		switch (Code) {
			case 1: return "invalid file or directory name";
			case 2: return "missing required arguments";
			case 4: return "invalid argument value";
			case 5: return "unable to open file";
			case 6: return "unable to read file";
			case 7: return "unable to write file";
			case 8: return "unable to close file";
			case 12: return "ill-formed line";
			case 13: return "invalid attribute";
			case 18: return "missing column";
			case 19: return "internal error";
			default: return "error";
		}
	}

	public static void ThrowError(int Code) {
		ThrowErrorCustum(Code, GetMessage(Code));
	}

	public static void ThrowError(int Code, String Detail) {
		ThrowErrorCustum(Code, GetMessage(Code) + ": " + Detail);
	}

	/**
	 * Prints the message as given and ends the program with exit status Code.
	 */
	public static void ThrowErrorCustum(int Code, String Message) {
		System.err.println("ERROR " + Code + ": " + Message);
		System.exit(Code);
	}

	public static void ThrowWarning(int Code, String Detail) {
		ThrowWarningCustom(Code, GetMessage(Code) + ": " + Detail);
	}

	public static void ThrowWarningCustom(int Code, String Message) {
		System.err.println("WARNING " + Code + ": " + Message);
	}
}
