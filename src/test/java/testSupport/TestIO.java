package testSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shared test helpers: write and read small files, capture what a main prints, and run a class
 * in a child JVM for the paths that end through ErrorThrower.
 */
public class TestIO {

	/** Writes the lines, each followed by '\n', to dir/name and returns the file. */
	public static File write(File dir, String name, String... lines) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		StringBuilder sb = new StringBuilder();
		for (String l : lines)
			sb.append(l).append('\n');
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public interface Body {
		void run() throws Exception;
	}

	/** Runs the body in this JVM and returns what it printed to standard output. */
	public static String captureOut(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			body.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	/** Result of a child JVM: its exit status and everything it printed. */
	public static class Run {
		public int exit;
		public String output;
	}

	/** Runs className's main in a child JVM on this classpath, with no standard input. */
	public static Run runJava(String className, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[args.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = className;
		System.arraycopy(args, 0, cmd, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
		Process p = pb.start();
		Run r = new Run();
		r.output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		r.exit = p.waitFor();
		return r;
	}
}
