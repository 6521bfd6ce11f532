package net.belromex.velocity.maven.plugin.mojo;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.logging.Log;
import org.apache.velocity.runtime.log.LogChute;
import org.junit.Test;

public class LogHandlerTest {

	private static final int[] LEVELS = { LogChute.TRACE_ID, LogChute.DEBUG_ID, LogChute.INFO_ID, LogChute.WARN_ID, LogChute.ERROR_ID };

	/** Appels recus par le Log Maven */
	private final List<String> calls = new ArrayList<>();

	/** Niveaux actives cote Maven, par nom de methode (isDebugEnabled...) */
	private final Set<String> enabled = new HashSet<>();

	/** Envoie chaque niveau Velocity, sans puis avec exception, a travers un Mojo dont le Log enregistre les appels */
	private void logAllLevels() {
		AbstractMojo mojo = new AbstractMojo() {
			@Override
			public void execute() {
			}
		};
		mojo.setLog((Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class }, (proxy, method, args) -> {
			if (method.getName().startsWith("is"))
				return enabled.contains(method.getName());
			calls.add(method.getName() + " " + args[0] + (args.length > 1 ? " " + ((Throwable) args[1]).getMessage() : ""));
			return null;
		}));
		LogHandler handler = new LogHandler(mojo);
		for (int level : LEVELS) {
			handler.log(level, "m" + level);
			handler.log(level, "t" + level, new Exception("e"));
		}
	}

	/** Un seul niveau Maven active a la fois : seul le niveau Velocity correspondant passe, TRACE jamais */
	@Test
	public void chaqueNiveauVaAuLogMavenCorrespondantSiMavenLActive() {
		String[][] cases = { { "isDebugEnabled", "debug", String.valueOf(LogChute.DEBUG_ID) }, { "isInfoEnabled", "info", String.valueOf(LogChute.INFO_ID) },
				{ "isWarnEnabled", "warn", String.valueOf(LogChute.WARN_ID) }, { "isErrorEnabled", "error", String.valueOf(LogChute.ERROR_ID) } };
		for (String[] c : cases) {
			enabled.clear();
			calls.clear();
			enabled.add(c[0]);
			logAllLevels();
			assertEquals(Arrays.asList(c[1] + " m" + c[2], c[1] + " t" + c[2] + " e"), calls);
		}
	}
}
