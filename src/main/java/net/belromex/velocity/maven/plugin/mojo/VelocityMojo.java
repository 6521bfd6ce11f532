package net.belromex.velocity.maven.plugin.mojo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;
import org.codehaus.plexus.util.FileUtils;

/**
 * Goal qui instancie des templates Velocity dans le repertoire de sortie.
 * 
 */
@Mojo(name = "velocity", defaultPhase = LifecyclePhase.GENERATE_TEST_RESOURCES, threadSafe = true, requiresProject = true, requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class VelocityMojo extends AbstractMojo {

	// ---------------------------------------------
	// 1 - Declaration des paramètres du plugin
	// ---------------------------------------------

	/**
	 * Parametre indiquant la cible au projet
	 */
	@Component
	private MavenProject project;

	/**
	 * Jeu d'encodage de caractères en utilisant la normalisation des noms
	 * d'encodages définie par IANA Character Sets (http://www.iana.org/assignme
	 * nts/character-sets). Cette normalisation définit les alias de noms
	 * d'encodage pouvant être utilisés. Si non définies (recommendé) les noms
	 * standards sont utilisés ( UTF-8, UTF-16, ISO-8859-1, US-ASCII et
	 * autres...) Si aucun encodage n'est défini, est utilisé l'encodage du
	 * projet (project.build.sourceEncoding), à défaut UTF-8.
	 */
	@Parameter(required = false, defaultValue = "")
	private String encoding;

	/**
	 * Repertoire de sortie des fichiers instanciés.
	 * 
	 */
	@Parameter(required = true)
	private File outputDirectory;

	/**
	 * Liste des fichiers Velocity à intancier. Attend l'élément includes Qui
	 * permet de lister les fichiers Velocity à expanser
	 * 
	 */
	@Parameter(required = true)
	private FileSet templateFiles;

	/**
	 * Propriétés complémentaires aux propriétés du projet, à ajouter au
	 * contexte Velocity. Chaque propriété est accessible dans un template
	 * Velocity comme une variable portant le nom de sa clé.
	 */
	@Parameter(required = true)
	private Properties templateValues;

	// ---------------------------------------------
	// 2 - EXECUTION DU PLUGIN
	// ---------------------------------------------

	/**
	 * @see org.apache.maven.plugin.AbstractMojo#execute()
	 */
	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		// Affichage log
		getLog().info("Demarrage de la cible velocity....");

		// Iniitalisation de l'encodage si non fourni
		Charset characterSet = null;

		// Verification encodage fourni
		if (encoding == null) {
			// Recuperation de l'encodage du projet
			encoding = project.getProperties().getProperty("project.build.sourceEncoding");

			// Verification effective
			if (encoding == null) {
				// Utilisation du charset par defaut
				characterSet = Charset.defaultCharset();
				// Here encoding stays null, and later reads and writes rely on that.
				getLog().warn("Utilisation de l'ensemble de caracteres par defaut");
			} else
				// Recuperation
				characterSet = Charset.forName(encoding);
		} else {
			// Recuperation selon argument
			characterSet = Charset.forName(encoding);
		}

		// Affichage log
		getLog().debug("Charset utilis\u00e9" + characterSet.displayName());

		// Creation moteur velocity
		VelocityEngine engine = new VelocityEngine();

		// Redirection des logs velocity vers le logger Maven
		engine.setProperty("runtime.log.logsystem", new LogHandler(this));

		// Definition de la configuration du moteur velocity
		Properties engineConfig = new Properties();

		// Affectation du loader
		engineConfig.setProperty("resource.loader", "classpath,file");
		engineConfig.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		engineConfig.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
		// Loaders are tried in the order listed, classpath first, then files under the project
		// basedir.
		engineConfig.setProperty("file.resource.loader.path", project.getBasedir().getAbsolutePath());

		// Initialisation du moteur
		engine.init(engineConfig);

		// Creation du contexte
		VelocityContext context = new VelocityContext();

		// Alimentation du contexte avec les objets necessaires
		context.put("project", project);
		context.put("system", System.getProperties());
		context.put("env", System.getenv());
		// Runs after project, system and env are set. Because existing keys are kept, a user value
		// with one of those names is ignored.
		this.addPropertiesToContext(context, templateValues);

		try {
			// Expansion des fichiers sources
			List<?> fileNames = expandFileSet();

			// Verification presence fichier
			if (fileNames != null && !fileNames.isEmpty()) {
				// Log
				getLog().debug("Traitement des fichiers");

				// Parcours des templates et ecriture
				// du resultat dans les fichiers de sortie
				for (Object obj : fileNames) {
					// Recuperation du nom de template
					String templateFile = (String) obj;

					// Logging
					getLog().debug("Template -> " + templateFile);

					// Translation du fichier
					translateFile(engine, templateFiles.getDirectory(), templateFile, context);
				}
			} else
				getLog().warn("Aucun fichier a traiter");

		} catch (Exception ex) {
			// Wraps every failure, including the MojoExecutionException raised per template. The
			// first failing template stops the loop, and files already written stay in place.
			throw new MojoExecutionException(ex.getMessage(), ex);
		}

	}

	/**
	 * Ajout des propriétés au contexte Velocity.
	 */
	private void addPropertiesToContext(VelocityContext context, Properties properties) {
		getLog().debug("Importation des proprietes utilisateur dans le contexte" + properties);

		// Test si properties vide
		if (properties == null || properties.isEmpty())
			return;

		// Parcourt des proprietes
		for (Enumeration<?> propertyNames = properties.propertyNames(); propertyNames.hasMoreElements();) {
			// Recuperation de la proprietes
			String key = (String) propertyNames.nextElement();
			// A missing or non-String value becomes "". Values are trimmed, so " a " becomes "a".
			String value = properties.getProperty(key, "").trim();

			getLog().debug(key + "=" + value);

			// Not overwrite default properties
			if (!context.containsKey(key))
				context.put(key, value);
		}
	}

	/**
	 * @return List &lt;String&gt; contenant la liste des fichiers à instancier
	 * @throws IOException
	 */
	private List<?> expandFileSet() throws IOException {
		// Assumes the directory is given relative to the project basedir. Example: basedir /p and
		// directory src/tpl give /p/src/tpl.
		File baseDir = new File(project.getBasedir().getAbsolutePath() + File.separator + templateFiles.getDirectory());
		getLog().debug(baseDir.getAbsolutePath());

		String includes = listToCsvString(templateFiles.getIncludes());
		getLog().debug("Pattern Includes: " + includes);
		String excludes = listToCsvString(templateFiles.getExcludes());
		getLog().debug("excludes: " + excludes);

		// With includeBasedir false, names come back relative to baseDir, e.g. "a/x.vm". The same
		// relative name builds both the template path and the output path.
		return FileUtils.getFileNames(baseDir, includes, excludes, false);
	}

	/**
	 * Converti une liste en une chaine virgule separée.
	 */
	private String listToCsvString(List<?> patterns) {
		String delim = "";
		StringBuffer buf = new StringBuffer();
		if (patterns != null) {
			for (Object object : patterns) {
				buf.append(delim).append(object);
				delim = ", ";
			}
		}
		return buf.toString();
	}

	/**
	 * 
	 * Translates the file passed in and filters placing the output in the directory
	 * specified by outputDirectory data member
	 */
	private void translateFile(VelocityEngine engine, String basedir, String templateFile, VelocityContext context) throws Exception {
		// Initialisation du fichier de template
		Template template = null;
		// The file loader is rooted at the project basedir, so this name stays relative, e.g.
		// "src/tpl/a/x.vm".
		String inputFile = basedir + File.separator + templateFile;
		getLog().debug("#translateFile - Fichier Input -> " + inputFile);

		try {
			// Templates are read with the configured or project encoding; when both are absent,
			// encoding is still null and UTF-8 is used, not the default charset chosen above.
			template = engine.getTemplate(inputFile, encoding == null ? "UTF-8" : encoding);
		} catch (Exception e) {
			getLog().info("Erreur de charement du template : " + inputFile);
			throw new MojoExecutionException("Erreur de charement du template : " + inputFile, e);
		}

		// Creation de l'instance de sortie
		StringWriter sw = new StringWriter();

		try {
			template.merge(context, sw);
		} catch (Exception e) {
			getLog().info("Erreur lors de la fusion du template et des variables" + inputFile + ":" + e.getMessage());
			throw new MojoExecutionException("Erreur lors de la fusion du template et des variables" + inputFile, e);
		}

		// Creation du fichier dans le repertoire indique
		File result = new File(outputDirectory.getAbsoluteFile() + File.separator + templateFile);
		File dir = result.getParentFile();

		if (!dir.exists()) {
			// Parent directories are created on demand. If mkdirs fails, the goal fails.
			if (!dir.mkdirs()) {
				throw new MojoExecutionException("Echec lors de la creation du repertoire de dortie");
			}
		}

		// The file is opened only after a successful merge into memory, so a failing template
		// never truncates an existing output file. Any existing file is overwritten.
		FileOutputStream os = new FileOutputStream(result);
		try {
			// Uses the same encoding rule as reading: null means UTF-8.
			os.write(sw.toString().getBytes(encoding == null ? "UTF-8" : encoding));
		} finally {
			os.close();
		}
	}
}
