package testSupport;

import java.io.ByteArrayInputStream;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the tests an empty standard input, so that Utils.WaitForEnter returns at once: in a
 * Surefire fork, standard input is the channel from Maven and never ends.
 */
public class EmptyStdin extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		System.setIn(new ByteArrayInputStream(new byte[0]));
	}
}
