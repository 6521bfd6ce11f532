package net.belromex.velocity.maven.plugin.mojo;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Cette classe permet d'intercepter les logs de Velocity Engine pour les
 * rediriger compte tenur du niveau d'activation du logger Maven
 * 
 */
public class LogHandler implements LogChute {

	/**
	 * Instance du Mojo associé
	 */
	private AbstractMojo mojo;

	/**
	 * Constructeur avec paramètre
	 * 
	 * @param mojo
	 *            Instance du Mojo associé
	 */
	public LogHandler(AbstractMojo mojo) {
		this.mojo = mojo;
	}

	/**
	 * @see LogChute#isLevelEnabled(int)
	 */
	@Override
	public boolean isLevelEnabled(int level) {
		boolean enabled = false;
		// Maps each Velocity level to the matching Maven log check; any other level, TRACE_ID
		// included, returns false, so log() drops it.
		if (level == LogChute.DEBUG_ID && mojo.getLog().isDebugEnabled())
			enabled = true;
		else if (level == LogChute.INFO_ID && mojo.getLog().isInfoEnabled())
			enabled = true;
		else if (level == LogChute.WARN_ID && mojo.getLog().isWarnEnabled())
			enabled = true;
		else if (level == LogChute.ERROR_ID && mojo.getLog().isErrorEnabled())
			enabled = true;

		return enabled;
	}

	@Override
	public void log(int level, String content) {
		// Levels that Maven has switched off are dropped here, before the switch, so an unknown
		// level falls through without output.
		if (isLevelEnabled(level))
			switch (level) {
			case LogChute.DEBUG_ID:
				mojo.getLog().debug(content);
				break;
			case LogChute.ERROR_ID:
				mojo.getLog().error(content);
				break;
			case LogChute.INFO_ID:
				mojo.getLog().info(content);
				break;
			case LogChute.WARN_ID:
				mojo.getLog().warn(content);
				break;
			}
	}

	/**
	 * Same mapping as the two-argument log, with the throwable passed on to Maven.
	 */
	@Override
	public void log(int level, String content, Throwable throwable) {
		if (isLevelEnabled(level))
			switch (level) {
			case LogChute.DEBUG_ID:
				mojo.getLog().debug(content, throwable);
				break;
			case LogChute.ERROR_ID:
				mojo.getLog().error(content, throwable);
				break;
			case LogChute.INFO_ID:
				mojo.getLog().info(content, throwable);
				break;
			case LogChute.WARN_ID:
				mojo.getLog().warn(content, throwable);
				break;
			}
	}

	/**
	 * The Mojo comes from the constructor, so the runtime services are not needed.
	 */
	@Override
	public void init(RuntimeServices runtimeservices) throws Exception {
		// Rien à faire, par defaut
	}
}
