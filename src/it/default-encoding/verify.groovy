assert new File(basedir, 'target/out/e.txt').bytes == '\u00e9 \u00e9\n'.getBytes('UTF-8')
def log = new File(basedir, 'build.log').text
assert log.contains("[WARNING] Utilisation de l'ensemble de caracteres par defaut")
assert log.contains('[WARNING] Aucun fichier a traiter')
assert log.contains('BUILD SUCCESS')
